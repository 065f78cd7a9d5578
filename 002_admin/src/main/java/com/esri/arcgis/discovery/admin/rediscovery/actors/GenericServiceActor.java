package com.esri.arcgis.discovery.admin.rediscovery.actors;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.Terminated;
import akka.actor.UntypedActor;
import akka.routing.ActorRefRoutee;
import akka.routing.Routee;
import akka.routing.Router;
import akka.routing.SmallestMailboxRoutingLogic;

import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementRequest;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementResponse;
import com.esri.arcgis.discovery.admin.rediscovery.util.Message;
import com.esri.arcgis.discovery.admin.rediscovery.util.ObjectPoolStats;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceConfigurationWrapper;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.util.ArrayList;
import java.util.List;

public class GenericServiceActor extends UntypedActor
{
    // All server object actors for this service
    // the pool is a collection of server object proxy actor references.
    private Router poolOfRouters = null;
    
    // Pool size limits from the service configuration
    private int minInstancesInAPool = 0;
    private int maxInstancesInAPool = 0;
    
    // The following properties are part of service name that uniquely identifies a GISService
    // in the system across folders in a server site.
    private String serviceFolder = null;
    private String serviceName = null;
    private String serviceType = null;
    
    private Service serviceConf = null;
    private String fqServiceName = null;
    private ObjectPoolStats poolStats;
    private Logger logger = LoggerFactory.getServerLogger(PathFinder.getDefaultLogHomeDir(), 
            PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

    // Strings are stored XOR-encoded and decoded once when the class is loaded.
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""),
            decode(""), decode(""), decode("")
    };

    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int pos = 0; pos < chars.length; pos++)
        {
            chars[pos] = (char) (chars[pos] ^ keyAt(pos));
        }
        return new String(chars).intern();
    }

    private static int keyAt(int pos)
    {
        switch (pos % 5)
        {
            case 0:
                return 53;
            case 1:
                return 28;
            case 2:
                return 42;
            case 3:
                return 91;
            default:
                return 57;
        }
    }

    public GenericServiceActor(String serviceFolder, String serviceName, String serviceType)
    {
        this.serviceFolder = serviceFolder;
        this.serviceName = serviceName;
        this.serviceType = serviceType;
        fqServiceName = ServiceNameBuilder.buildFQServiceName
            (serviceFolder, serviceName, serviceType);
        
        // Extract service specific configuration for this GenericServiceActor (current instance).
        try
        {
            serviceConf = ServiceConfigurationWrapper.getService(serviceFolder, serviceName, serviceType);
            
            if (serviceConf == null) 
            {
                String classicFQServiceName = ServiceNameBuilder.buildClassicFQServiceName
                        (serviceFolder, serviceName, serviceType);
	            throw new RuntimeException(STRINGS[0] +
	                    classicFQServiceName + STRINGS[1]);
            }

            minInstancesInAPool = serviceConf.getMinInstancesPerNode();
            maxInstancesInAPool = serviceConf.getMaxInstancesPerNode();

            poolStats = new ObjectPoolStats(minInstancesInAPool, maxInstancesInAPool);
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }
    
    @Override
    public void preStart() throws Exception
    {
        logger.debug(STRINGS[5]);
        super.preStart(); // IMPORTANT: DONT REMOVE THIS CALL :-)
        
        logger.debug(STRINGS[4] + fqServiceName + "");
        
        // Create a pool of server object actors for this service.
        // IMPORTANT: THE IMPLEMENTATION ASSUMES THAT ALL OBJECTS IN THE POOL 
        // ARE CAPABLE OF PROCESSING REQUESTS. IF A SPECIFIC SERVICE NEEDS TO 
        // BE CONSTRAINED TO A SUBSET OF OBJECTS IN THE POOL, ROUTING POLICY 
        // NEEDS TO BE UPDATED TO ROUTE REQUESTS TO ONLY THESE OBJECTS.
        List<Routee> poolOfRouteeRefs = new ArrayList<Routee>();

        for (int cnt = 0; cnt < minInstancesInAPool; cnt++)
        {
            ActorRef serverObjectRef = getContext().actorOf(Props.create(GenericServerObjectActor.class, 
                    serviceFolder, serviceName, serviceType, poolStats, serviceConf, false));
            
            // The following is required as we are creating a pool of server objects from each service actor.
            getContext().watch(serverObjectRef);

            ActorRefRoutee routeeRef = new ActorRefRoutee(serverObjectRef);
            poolOfRouteeRefs.add(routeeRef);
        }

        poolOfRouters = new Router(new SmallestMailboxRoutingLogic(), poolOfRouteeRefs);
    }

    @Override
    public void aroundPostStop()
    {
        logger.debug(STRINGS[3]);
        
        super.aroundPostStop(); // IMPORTANT: DONT REMOVE THIS CALL :-)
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

						routeMessage(message);
						
						break;
				
					case MANAGEMENT_REQUEST:

						ManagementRequest managementRequest = 
							(ManagementRequest)((Message)message).messageData;

						String mgmtReqServiceFolder = managementRequest.folderName;
						String mgmtReqServiceName = managementRequest.serviceName;
						String mgmtReqServiceType = managementRequest.serviceType;

						String fqMgmtReqServiceName = ServiceNameBuilder.buildFQServiceName
                                (mgmtReqServiceFolder, mgmtReqServiceName, mgmtReqServiceType);

						ManagementRequest.Resource resource = managementRequest.resource;
						ManagementRequest.Event mgmtEvent = managementRequest.event;
						
						try
						{
							// If the management request is addressed to this service.
							if (fqServiceName.equalsIgnoreCase(fqMgmtReqServiceName))
							{
								if (mgmtEvent == ManagementRequest.Event.STATS)
								{
									Message responseMessage = Message.buildManagementResponse
											(ManagementResponse.ResponseStatus.SUCCEEDED, poolStats.toJSON());
									
									getSender().tell(responseMessage, getSelf());
								}
							}
							else
							{
								Message responseMessage = Message.buildManagementResponse(
										ManagementResponse.ResponseStatus.FAILED, null);
								
								getSender().tell(responseMessage, getSelf());
							}
						}
						catch (Exception ex)
						{
							throw ex;
						}
						
						break;
				
					case MANAGEMENT_RESPONSE:
						
						Object mgmtResponse = ((ManagementResponse)((Message)message).messageData).response;
						
						if ((mgmtResponse instanceof String) == false) break;
						
						try
						{
						    String response = (String)mgmtResponse;
						    
							if (response.equalsIgnoreCase(STRINGS[2]))
							{
								// Stop the sending server object and remove it from the pool.
								context().stop(getSender());
								poolOfRouters = poolOfRouters.removeRoutee(getSender());
							}
						}
						catch (Exception ex)
						{
							throw ex;
						}
						
						break;
						
					case EXCEPTION:
						
					    Exception ex = (Exception)((Message)message).messageData;
						logger.debug(ex);

						break;
				
					default:
						break;
                }
            }
            else if (message instanceof Terminated)
            {
                // Stop routing requests to a server object that has been terminated.
                poolOfRouters = poolOfRouters.removeRoutee(((Terminated)message).actor());
            }
        }
        catch (Exception ex)
        {
            throw ex;
        }
    }

    private void routeMessage(Object message)
    {
        try
        {
            logger.debug(STRINGS[6] + poolOfRouters.routees().size());
    
            // If there is no free server object to handle this request right now,
            // add a new server object to handle this request. This new object will
            // remain in the pool until it hits idle timeout.
            if (poolStats.getFreeObjects() == 0)
            {
                logger.debug(STRINGS[7] + poolOfRouters.routees().size());
                if (poolOfRouters.routees().size() < maxInstancesInAPool)
                {
					ActorRef serverObjectRef = getContext().actorOf(Props.create(GenericServerObjectActor.class, 
                            serviceFolder, serviceName, serviceType, poolStats, serviceConf, true));
	                
					// The following is required as we are creating a pool of server objects from each service actor.
					getContext().watch(serverObjectRef);
	
					poolOfRouters = poolOfRouters.addRoutee(new ActorRefRoutee(serverObjectRef));
	
					((Message)message).waitTimeoutLatch.countDown();
				}

                logger.debug(STRINGS[8] + poolOfRouters.routees().size());
            }
				
		    // Route the request
	        poolOfRouters.route(message, getSender());
        }
        catch (RuntimeException ex)
        {
            throw ex;
        }
    }
}
