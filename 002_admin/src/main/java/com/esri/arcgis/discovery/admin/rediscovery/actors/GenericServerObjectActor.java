/*
 * Wraps one GISService instance as a single pooled server object that an Akka actor drives. The
 * constructor chooses the implementation by looking up the service type in a JSON resource, falls
 * back to ArcSOCGISService when the resource or the type entry is absent, and then calls init.
 * preStart starts the service and moves this object from initializing to free in the shared
 * ObjectPoolStats. onReceive then runs each active SERVICE_REQUEST through handleRequest and
 * replies to the sender. An idle ReceiveTimeout is reported to the parent, and aroundPostStop
 * releases the service.
 */
package com.esri.arcgis.discovery.admin.rediscovery.actors;

import akka.actor.ActorInitializationException;
import akka.actor.ReceiveTimeout;
import akka.actor.UntypedActor;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.admin.rediscovery.service.ArcSOCGISService;
import com.esri.arcgis.discovery.admin.rediscovery.service.GISService;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementResponse;
import com.esri.arcgis.discovery.admin.rediscovery.util.Message;
import com.esri.arcgis.discovery.admin.rediscovery.util.ObjectPoolStats;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceRequest;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.util.concurrent.TimeUnit;

import scala.concurrent.duration.Duration;

public class GenericServerObjectActor extends UntypedActor
{
    private final String serviceFolder;
    private final String serviceName;
    private final String serviceType;
    /**
     * The same counters object is passed by GenericServiceActor to every server object in its
     * pool, so each increment here needs a matching decrement on every exit path.
     */
    private ObjectPoolStats poolStats;
    private final Service serviceConfig;
    private final String fqServiceName;
    /**
     * GenericServiceActor passes false for the minimum pool members and true for objects added on
     * demand, so only the latter can idle out.
     */
    private final boolean idleTimeoutSet;

	private GISService gisService = null;
    /**
     * Interpreted as seconds when the receive timeout is set in preStart.
     */
    private long maxIdleTime = 0;

    private final Logger logger = LoggerFactory.getServerLogger(PathFinder.getDefaultLogHomeDir(), 
            PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

    // Strings are stored XOR-encoded and decoded once when the class is loaded.
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
    };

    /**
     * Each character is XORed with keyAt(pos), and the result is interned.
     */
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int pos = 0; pos < chars.length; pos++)
        {
            chars[pos] = (char) (chars[pos] ^ keyAt(pos));
        }
        return new String(chars).intern();
    }

    /**
     * The key repeats every five characters; pos 7 gives 7 % 5 = 2 and so uses the case 2 value.
     */
    private static int keyAt(int pos)
    {
        switch (pos % 5)
        {
            case 0:
                return 62;
            case 1:
                return 34;
            case 2:
                return 28;
            case 3:
                return 39;
            default:
                return 79;
        }
    }

    public GenericServerObjectActor(String serviceFolder, String serviceName,
            String serviceType, ObjectPoolStats poolStats, Service serviceConfig,
            boolean idleTimeoutSet)
    {
        this.serviceFolder = serviceFolder;
        this.serviceName = serviceName;
        this.serviceType = serviceType;
        this.poolStats = poolStats;
        this.serviceConfig = serviceConfig;
        this.maxIdleTime = serviceConfig.getMaxIdleTime();
        this.fqServiceName = ServiceNameBuilder.buildFQServiceName
                (serviceFolder, serviceName, serviceType);
        this.idleTimeoutSet = idleTimeoutSet;

        // Any failure, including an unknown class or a failing init, is rethrown as
        // RuntimeException so that creating this actor fails.
        try
        {
            JSONObject genericServerServiceProperties = null;

            try
            {
                String propertiesName = STRINGS[4];

                // If the resource cannot be found, read or parsed, the properties stay null and
                // the default ArcSOCGISService is used.
                String servicePropertiesFile 
                    = getClass().getClassLoader().getResource
                        (STRINGS[5]).getFile();

                String s = FileUtil.readFileAsString(servicePropertiesFile);
                genericServerServiceProperties = new JSONObject(s);
            }
            catch (Exception ex)
            {
            }

            if (genericServerServiceProperties != null)
            {
                // The value must name a class with a public no-argument constructor that
                // implements GISService, or the reflective creation or the cast throws.
                if (genericServerServiceProperties.has(serviceType))
                {
	                gisService = 
	                    (GISService) Class.forName(genericServerServiceProperties.getString
	                            (serviceType)).getConstructor().newInstance();
                }
                else
                {
                	gisService = new ArcSOCGISService();
                }
            }
            else
            {
            	gisService = new ArcSOCGISService();
            }

			// init runs here, so preStart can rely on an initialized service before calling start.
			gisService.init(serviceFolder, serviceName, serviceType, serviceConfig);
        }
        catch (Exception ex)
        {
            logger.debug(ex);
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void preStart() throws Exception
    {
        logger.debug(STRINGS[3] + getClass().getName() + 
                STRINGS[1] + fqServiceName);

        // The object counts as initializing only until start succeeds or fails.
        poolStats.incrementInitializingObjects();

        // IMPORTANT: DONT REMOVE THIS CALL :-)
        super.preStart();
        try
        {
            gisService.start();
        }
        catch (Exception ex)
        {
            String errMsg = STRINGS[0] + getClass().getName() + 
                    STRINGS[2] + fqServiceName;
            logger.debug(errMsg);
            logger.debug(ex);
            // Undoes the increment above so that a failed start leaves the initializing count
            // unchanged; the ActorInitializationException makes Akka fail this actor's creation.
            poolStats.decrementInitializingObjects();
            throw new ActorInitializationException(getSelf(), errMsg, ex);
        }

        try
        {
            // A successful start moves the object from initializing to free and raises the total
            // object count.
            poolStats.decrementInitializingObjects();
            poolStats.incrementFreeObjects();
            poolStats.incrementMaxObjects();

            // Set timeout for this actor so that it can get a ReceiveTimeout signal when it times out.
            if (idleTimeoutSet)
            {
                // Akka sends ReceiveTimeout after maxIdleTime seconds without a message, and again
                // after each further idle period; for example, 1800 gives 30 minutes.
                getContext().setReceiveTimeout(Duration.create(maxIdleTime,
                        TimeUnit.SECONDS));
            }
        }
        catch (Exception ex)
        {
            throw ex;
        }
    }

    @Override
    public void aroundPostStop()
    {
        logger.debug(STRINGS[6] + getClass().getName() + 
            STRINGS[7] + fqServiceName);

        // The object is assumed to be free, not busy, when it is stopped.
        poolStats.decrementFreeObjects();

        // IMPORTANT: DONT REMOVE THIS CALL :-)
        super.aroundPostStop();

        try
        {
            // Any failure while releasing the service is logged and rethrown as RuntimeException.
            gisService.uninit();
            gisService.stop();
        }
        catch (Exception ex)
        {
            logger.debug(ex);
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void onReceive(Object message) throws Exception
    {
        try
        {
            if (message instanceof Message)
            {
                switch (((Message)message).type)
                {
                    case SERVICE_REQUEST:

                        // Release the waiting latch; a message that is no longer active is not serviced.
                        ((Message)message).waitTimeoutLatch.countDown();

                        // An inactive message gets no reply and leaves all counters untouched.
                        if (!((Message)message).isMessageActive.get()) {
                            return;
                        }

                        // The invocation is counted before handling, so failed calls are counted
                        // too.
                        poolStats.incrementInvocationCount(1L);

                        try
                        {
                            Request request = ((ServiceRequest)((Message)message).messageData).request;

                            // Request is ready to be serviced by the server. Hence, decrement the count of free objects
                            // and increment the count of busy objects.
                            poolStats.decrementFreeObjects();
                            // Pairs with the decrement of free objects above; both transitions are
                            // reversed on success and on failure.
                            poolStats.incrementBusyObjects();

                            // Wall-clock timing: a begin of 1000 and an end of 1250 log 250 ms and
                            // add 250 to the invocation time.
                            long beginTime = System.currentTimeMillis();
                            Response response = gisService.handleRequest(request);
                            long endTime = System.currentTimeMillis();

                            logger.debug(STRINGS[10] + fqServiceName + STRINGS[9] +
                                (endTime - beginTime) + STRINGS[8]);

                            Message responseMessage = Message.buildServiceResponse(response, Message.MessageType.SERVICE_RESPONSE);

                            // Send the service response back to the sender.
                            getSender().tell(responseMessage, getSelf());

                            // Invocation time is recorded only for successful calls.
                            poolStats.incrementInvocationTime(endTime - beginTime);
                            poolStats.decrementBusyObjects();
                            poolStats.incrementFreeObjects();
                        }
                        catch (Exception ex)
                        {
                            // On failure the object goes back from busy to free, and the sender
                            // receives an exception message instead of a response.
                            poolStats.decrementBusyObjects();
                            poolStats.incrementFreeObjects();

                            Message exMessage = 
                                    Message.buildExceptionMessage(ex);
                            getSender().tell(exMessage, getSelf());
                        }

                        break;

                    default:
                        break;
                }
            }
            // Notify the parent when the receive timer times out.
            else if (message instanceof ReceiveTimeout)
            {
                // The parent's MANAGEMENT_RESPONSE handling stops this actor and drops it from the
                // router when the string matches the value it checks.
                Message managementResponseMsg =
                        Message.buildManagementResponse(ManagementResponse.ResponseStatus.SUCCEEDED,
                                new String(STRINGS[11]));
                getContext().parent().tell(managementResponseMsg, getSelf());
            }
        }
        catch (Exception ex)
        {
            throw ex;
        }
    }
}
