/*
 * Supervises two pools of child actors for one service, one built from GPServerObjectSyncActor and
 * one from GPServerObjectProxyActor, and dispatches service messages between them. The constructor
 * loads the service configuration and its per-node instance limits. preStart then spawns
 * minInstances children per pool behind smallest-mailbox routers, and onReceive sends request
 * messages through routeMessage, which grows a pool up to maxInstances when its counters show no
 * free objects. Each pool's ObjectPoolStats is passed to every child of that pool, so the children
 * and this actor read the same counters. Children that report back with a matching string, or that
 * terminate, are dropped from their router.
 */
package com.esri.arcgis.discovery.admin.rediscovery.actors;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.Terminated;
import akka.actor.UntypedActor;
import akka.routing.ActorRefRoutee;
import akka.routing.Routee;
import akka.routing.Router;
import akka.routing.SmallestMailboxRoutingLogic;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.admin.rediscovery.util.ExecuteJobRequest;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementRequest;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementResponse;
import com.esri.arcgis.discovery.admin.rediscovery.util.Message;
import com.esri.arcgis.discovery.admin.rediscovery.util.ObjectPoolStats;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceConfigurationWrapper;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceRequest;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.util.ArrayList;
import java.util.List;

public class GPServiceActor extends UntypedActor{

    /**
     * Akka routers are immutable, so every addRoutee or removeRoutee result is assigned back to
     * these fields; keeping the old reference would lose the change.
     */
    private Router syncRouter = null;
    private Router proxyRouter = null;
    /**
     * Both limits apply to each pool separately: minInstances children per pool are created at
     * start, and a pool only grows while its routee count is below maxInstances.
     */
    private int minInstances = 0;
    private int maxInstances = 0;
    private String folderName = null;
    private String serviceName = null;
    private String serviceType = null;
    private Service service = null;
    private String fqServiceName = null;
    private GPJobExecutorSingleton jobExecutor = null;
    /**
     * Shared with every sync child, which receives this object through Props; routeMessage reads
     * its free-object count to decide whether to spawn another child.
     */
    private final ObjectPoolStats syncStats;
    private final ObjectPoolStats proxyStats;
    /**
     * This default is kept only if the constructor fails before reading the service property, and
     * in that case the constructor throws anyway.
     */
    private String serviceMode = STRINGS[19];
    private Logger logger = LoggerFactory.getServerLogger(PathFinder.getDefaultLogHomeDir(), 
                                                          PathFinder.getEtcDir(false), 
                                                          PathFinder.getDefaultStatsDir());

    /**
     * Any failure here, including a missing service configuration, is rethrown as a
     * RuntimeException, so the actor cannot be created without a valid Service.
     */
    public GPServiceActor(final String folderName, final String serviceName, final String serviceType) {
        super();
        
        this.folderName = folderName;
        this.serviceName = serviceName;
        this.serviceType = serviceType;
        fqServiceName = 
                ServiceNameBuilder.buildFQServiceName(folderName, serviceName, serviceType);
        try {
            service = ServiceConfigurationWrapper.getService(folderName, serviceName, serviceType);

            // getService returning null is turned into an exception that carries the classic form
            // of the service name.
            if (service == null) {
                String classicServiceName = ServiceNameBuilder.buildClassicFQServiceName(
                        folderName, serviceName, serviceType);
                throw new RuntimeException(STRINGS[16] + classicServiceName + 
                        STRINGS[18]);
            }
            // The mode read here decides in preStart whether a GPJobExecutorSingleton is created.
            serviceMode = service.getServiceProperty(STRINGS[17]);
            
            minInstances = service.getMinInstancesPerNode();
            maxInstances = service.getMaxInstancesPerNode();
            // Both pools start from the same configured limits, but each gets its own counters.
            syncStats = new ObjectPoolStats(minInstances, maxInstances);
            proxyStats = new ObjectPoolStats(minInstances, maxInstances);
            
        } catch (Exception err) {
            // The final stats fields are assigned only inside the try, which is why every
            // exception is rethrown rather than swallowed.
            throw new RuntimeException(err);
        } 
    }
    
	@Override
    public void preStart() throws Exception {
        logger.debug(STRINGS[4]);
        super.preStart();
        
        logger.debug(STRINGS[5] + fqServiceName + "");
        
        // Each iteration creates one proxy child and one sync child, so minInstances = 2 gives two
        // routees in each router; with 0, both routers start empty.
        List<Routee> proxyRoutees = new ArrayList<Routee>();
        List<Routee> syncRoutees =  new ArrayList<Routee>();
        for (int i = 0; i < minInstances; i++) {
            final ActorRef p = getContext().actorOf(Props.create(GPServerObjectProxyActor.class, 
                    folderName, serviceName, serviceType, proxyStats, false));
            final ActorRef s = getContext().actorOf(Props.create(GPServerObjectSyncActor.class, 
                    folderName, serviceName, serviceType, syncStats, false));
            // Watching the children makes Akka deliver Terminated messages, which onReceive uses
            // to prune the routers.
            getContext().watch(p);
            getContext().watch(s);
            
            proxyRoutees.add(new ActorRefRoutee(p));     
            syncRoutees.add(new ActorRefRoutee(s)); 
        }     
        
        try { 
            // SmallestMailboxRoutingLogic sends each message to the routee with the fewest queued
            // messages.
            proxyRouter = new Router(new SmallestMailboxRoutingLogic(), proxyRoutees); 
            syncRouter = new Router(new SmallestMailboxRoutingLogic(), syncRoutees); 
        
            // The job executor exists only for the service mode matched here, and postStop relies
            // on the null check to tell whether it was created.
            if (serviceMode.equalsIgnoreCase(STRINGS[2])) {
                logger.debug(STRINGS[6] + fqServiceName);
                jobExecutor = new GPJobExecutorSingleton(folderName, serviceName); 
                logger.debug(STRINGS[3] + fqServiceName);
            }        
        } catch (Exception err) {
            throw err;
        }
    }
    
	@Override
	public void postStop() throws Exception {
    	try {
    		logger.debug(STRINGS[8]);
    		super.postStop();
	    	// The executor is shut down only if preStart created it; super.postStop runs first.
	    	if (jobExecutor != null)
	    	{
	    		logger.debug(STRINGS[7] + fqServiceName);
	    		jobExecutor.shutdown();
	            logger.debug(STRINGS[9] + fqServiceName);
	    	}
    	} catch (RuntimeException err) {
    		throw err;
    	}
	}

	@Override
    public void onReceive(final Object message) throws Exception {
		try {
			// Only Message and Terminated are handled; any other object is ignored.
			if (message instanceof Message) {
	            switch (((Message)message).type) {
	                case SERVICE_SYNC_REQUEST:
	                case SERVICE_REQUEST:
	                    routeMessage(message);
	                    break;
	                case MANAGEMENT_REQUEST:
	                	ManagementRequest mgmtRequest = 
                                (ManagementRequest)((Message)message).messageData;
	                	String fqServiceName = 
	                            ServiceNameBuilder.buildFQServiceName(mgmtRequest.folderName, 
	                                                                  mgmtRequest.serviceName, 
	                                                                  mgmtRequest.serviceType);
	                	ManagementRequest.Resource resource = mgmtRequest.resource;
	                    ManagementRequest.Event event = mgmtRequest.event;
	                    
	                    // The request's folder, name and type are rebuilt into a fully qualified
	                    // name and compared without regard to case; a mismatch always gets a
	                    // FAILED reply.
	                    if (this.fqServiceName.equalsIgnoreCase(fqServiceName)) {
	                    	// For a matching service, only the STATS event is answered, and only
	                    	// the sync pool's statistics are returned; other events get no reply.
	                    	if (event == ManagementRequest.Event.STATS) {
	                    		Message resp = 
	                              Message.buildManagementResponse(
	                            	              ManagementResponse.ResponseStatus.SUCCEEDED, syncStats.toJSON());
	                            getSender().tell(resp, getSelf());
	                    	}
	                    } else {                   
	                    	Message resp = 
	                                Message.buildManagementResponse(
	                                              ManagementResponse.ResponseStatus.FAILED, null);
	                                getSender().tell(resp, getSelf());
	                    }
	                	break;	
	                case MANAGEMENT_RESPONSE:
	                	ManagementResponse mgmtResponse = 
                                (ManagementResponse)((Message)message).messageData;
	                	Object payload = mgmtResponse.response;

	                	// Check if routee should be removed
	                	if (payload instanceof String) {
	                		String str = (String)payload;
	                		// A child reports that it should be removed by sending a string; one
	                		// value removes it from the sync router and the other from the proxy
	                		// router. In both cases the sender is stopped first.
	                		if (str.equalsIgnoreCase(STRINGS[1])) {
	                			context().stop(getSender());
	                			syncRouter = syncRouter.removeRoutee(getSender());
	                		} else if (str.equalsIgnoreCase(STRINGS[0])) {
	                			context().stop(getSender());
	                			proxyRouter = proxyRouter.removeRoutee(getSender());
	                		}
	                	}
	                	break;
	                // After logging, control falls through to the empty default case.
	                case EXCEPTION:
	                	Exception err = (Exception)((Message)message).messageData;
	                	logger.debug(err);
	                default:
	                	break;          
	            }	
	        } else if (message instanceof Terminated) {
	        	try {
	        		// An actor belongs to only one router, so removing it from both leaves the
	        		// other router unchanged.
	        		syncRouter = syncRouter.removeRoutee(((Terminated)message).actor());
	        		proxyRouter = proxyRouter.removeRoutee(((Terminated)message).actor());  	        		
	        	} catch (Exception err) {
	        		logger.debug(err);
	        	}
	        }
		} catch (Exception err) {
			throw err;
		}
    }
	
    /**
     * Both pool sizes are logged before choosing a pool.
     */
    private void routeMessage(final Object msg) {
    	logger.debug(STRINGS[15] + proxyRouter.routees().size());
    	logger.debug(STRINGS[10] + syncRouter.routees().size());
    	
    	Request request = 
            ((ServiceRequest)((Message)msg).messageData).request;
    	Message.MessageType type = ((Message)msg).type;
    	try {
	    	// ExecuteJobRequest payloads go to the sync pool even when the message type is
	    	// SERVICE_REQUEST.
	    	if (request instanceof ExecuteJobRequest || 
	    		type.equals(Message.MessageType.SERVICE_SYNC_REQUEST))
	    	{
        		// increase sync actors count
	    		if (syncStats.getFreeObjects() == 0 ) {
        			logger.debug(STRINGS[14] + syncRouter.routees().size());
        			if (syncRouter.routees().size() < maxInstances) {
        				// The new child is created with true as its last argument, unlike the
        				// false used in preStart. It is sent the message directly with the
        				// original sender so the reply goes to the requester, and the early return
        				// skips router selection.
        				final ActorRef s = getContext().actorOf(Props.create(GPServerObjectSyncActor.class, 
        	                    folderName, serviceName, serviceType, syncStats, true));
        				getContext().watch(s);
        				syncRouter = syncRouter.addRoutee(new ActorRefRoutee(s));
        				// Unblock request thread
        				((Message)msg).waitTimeoutLatch.countDown();
        				
        				// Forward the request to the newly created sync actor
        				s.tell(msg, getSender());
        				return;
        			}
        			logger.debug(STRINGS[12] + syncRouter.routees().size());
	    		}
	    		
	    		syncRouter.route(msg, getSender());
	    	} 
	    	else 
	    	{
        		// increase proxy actors count
	    		if (proxyStats.getFreeObjects() == 0 ) {
        			logger.debug(STRINGS[11] + proxyRouter.routees().size());
        			// Unlike the sync branch, the new proxy child is only added to the router; the
        			// message still goes through proxyRouter.route below.
        			if (proxyRouter.routees().size() < maxInstances) {
        				final ActorRef p = getContext().actorOf(Props.create(GPServerObjectProxyActor.class, 
        	                    folderName, serviceName, serviceType, proxyStats, true));
        				getContext().watch(p);
        				proxyRouter = proxyRouter.addRoutee(new ActorRefRoutee(p));
        				// Unblock request thread
        				((Message)msg).waitTimeoutLatch.countDown();
        			}
        			logger.debug(STRINGS[13] + proxyRouter.routees().size());
	    		}
	    		
	    		proxyRouter.route(msg, getSender());
	    	}
    	} catch (RuntimeException err) {
    		throw err;
    	}
    } 
   
	/**
	 * Entries are referenced only by index throughout the actor for log text, property keys, mode
	 * values and routee-removal signals.
	 */
	private static final String[] STRINGS;

	static {
		// Encoded string table, decoded once when the class is loaded
		String[] encoded = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
		// Filled index by index, so the decoded array keeps the same positions as the source
		// array.
		STRINGS = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			STRINGS[index] = decode(encoded[index]);
		}
	}

	// XORs each character with a repeating five-value key
	private static String decode(final String value) {
		char[] chars = value.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			// The key repeats every five characters; for example, index 7 gives 7 % 5 = 2, which
			// selects 108.
			switch (index % 5) {
				case 0:
					key = 51;
					break;
				case 1:
					key = 68;
					break;
				case 2:
					key = 108;
					break;
				case 3:
					key = 69;
					break;
				default:
					key = 75;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		// Interning returns the canonical pooled instance, so equal decoded strings share one
		// object.
		return new String(chars).intern();
	}
}
