/*
 * Routes administrative messages to child actors and keeps one child actor per running service,
 * keyed by fully qualified service name. Catalog requests go to a single catalog child, service
 * requests go to the matching service child, and management requests create, stop or query those
 * children and get a status reply. The service map is built in preStart, so messages can only be
 * handled after the actor has started. Any request with no matching child gets an exception
 * message in reply.
 */
package com.esri.arcgis.discovery.admin.rediscovery.actors;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.UntypedActor;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementRequest;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementRequest.Event;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementRequest.Resource;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementResponse.ResponseStatus;
import com.esri.arcgis.discovery.admin.rediscovery.util.Message;
import com.esri.arcgis.discovery.admin.rediscovery.util.Message.MessageType;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceRequest;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.util.HashMap;
import java.util.Map;

public class ServicesManagerActor extends UntypedActor {

    // encoded string constants, decoded once at class initialization
    private static final String[] STRINGS;

    static {
        // Each element is turned into a usable constant by decode below, so the array length
        // decides how many STRINGS entries exist.
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", ""};
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    /**
     * Static, so every instance of this actor writes to the same server logger.
     */
    private static Logger logger = LoggerFactory.getServerLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

    // service actors, keyed by fully qualified service name
    private Map<String, ActorRef> serviceActors = null;
    /**
     * Child actor that receives every CATALOG_REQUEST; it is created in preStart and stopped in
     * aroundPostStop.
     */
    private ActorRef catalogActor;

    public ServicesManagerActor() {

    }

    /**
     * Reverses a character-wise XOR, so applying the same key twice gives the input back; an empty
     * input returns an empty string.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key repeats every five characters, chosen by position: for index 7, 7 % 5 = 2
            // selects key 36.
            switch (i % 5) {
                case 0:
                    key = 97;
                    break;
                case 1:
                    key = 54;
                    break;
                case 2:
                    key = 36;
                    break;
                case 3:
                    key = 76;
                    break;
                default:
                    key = 102;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning lets equal decoded constants share one String instance.
        return new String(chars).intern();
    }

    @Override
    public void preStart() throws Exception {
        logger.debug(STRINGS[10]);
        // Created through this actor's context, so the catalog actor is a child and is supervised
        // by this actor.
        catalogActor = getContext().actorOf(Props.create(ESRICatalogServerActor.class));
        // The map is null until here, so onReceive depends on preStart having run first.
        serviceActors = new HashMap();
    }
    
    @Override
    public void aroundPostStop() {
		logger.debug(STRINGS[0]);
        // Stops the catalog child, then clears the map without stopping each service child
        // individually.
        context().stop(catalogActor);
        serviceActors.clear();
    }

    @Override
    public void onReceive(Object message) throws Exception {
        // Only process Message instances
        if(!(message instanceof Message)) {
            // Non-Message objects are dropped without a reply.
            return;
        }

        MessageType messageType = ((Message)message).type;

        switch(messageType) {
            case CATALOG_REQUEST:
                // forward catalog request messages to catalog service actor
                catalogActor.tell(message, getSender());
                break;
            case MANAGEMENT_REQUEST:
                ManagementRequest request = (ManagementRequest)(((Message)message).messageData);

                String folderName = request.folderName;
                String serviceName = request.serviceName;
                String serviceType = request.serviceType;
                // The fully qualified name is computed for every management request but is only
                // used by SERVICE resource events.
                String fqsn = ServiceNameBuilder.buildFQServiceName(folderName, serviceName, serviceType);

                Resource resource = request.resource;
                Event event = request.event;

                if (resource == Resource.SERVICES_MANAGER) {
                    if (event == Event.INITIALIZE) {
                        // Create actors for all started services of the matching providers
                        SiteManager siteManager = SiteManager.getInstance();

                        // If the site is not ready, no actors are created, yet the success reply
                        // below is still sent.
                        if (siteManager.isSiteReady()) {
                            ServiceManager serviceManager = siteManager.getServiceManager();
                            Folder[] folders = serviceManager.getAllFolders();

                            for (Folder folder : folders) {
                                Service[] services = serviceManager.getAllServices(folder.getName());

                                for (Service service : services) {
                                    // Only services configured as STARTED whose provider matches
                                    // one of two constants get an actor.
                                    if (service.getConfiguredState() == State.STARTED && (service.getProvider().equalsIgnoreCase(STRINGS[5]) ||
                                            service.getProvider().equalsIgnoreCase(STRINGS[7]))) {
                                        String fqsnService = ServiceNameBuilder.buildFQServiceName(folder.getName(), service.getName(), service.getType());

                                        // Existing entries are skipped, so sending INITIALIZE
                                        // again does not create duplicate actors for the same
                                        // service.
                                        if (!serviceActors.containsKey(fqsnService)) {
                                            logger.debug(STRINGS[2] + fqsnService + "");

                                            ActorRef actorRef = null;
                                            // Services whose type matches this constant get a
                                            // GPServiceActor; every other type gets a
                                            // GenericServiceActor, both built from folder, name
                                            // and type.
                                            if (service.getType().equalsIgnoreCase(STRINGS[6])) {
                                                actorRef = getContext().actorOf(Props.create(GPServiceActor.class, folder.getName(), service.getName(), service.getType()));

                                            } else {
                                                actorRef = getContext().actorOf(Props.create(GenericServiceActor.class, folder.getName(), service.getName(), service.getType()));
                                            }

                                            if (actorRef != null) {
                                                serviceActors.put(fqsnService, actorRef);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        Message managementResponse = Message.buildManagementResponse(ResponseStatus.SUCCEEDED, null);
                        getSender().tell(managementResponse, getSelf());
                    }

                    else if (event == Event.INITIALIZE_TEST) {
                        Message managementResponse = Message.buildManagementResponse(ResponseStatus.SUCCEEDED, null);
                        getSender().tell(managementResponse, getSelf());
                    }

                    else if (event == Event.STOP) {
                        logger.debug(STRINGS[3]);
                        // stop all service actors
                        for (ActorRef actorRef : serviceActors.values()) {
                            context().stop(actorRef);
                        }

                        // Clearing after stopping means a later INITIALIZE or START recreates the
                        // actors from scratch.
                        serviceActors.clear();

                        Message managementResponse = Message.buildManagementResponse(ResponseStatus.SUCCEEDED, null);
                        getSender().tell(managementResponse, getSelf());
                    } else {
                        // Any other event on SERVICES_MANAGER is answered as service not found.
                        replyServiceNotFound((Message)message);
                    }
                    break;
                }

                if (resource == Resource.SERVICE) {
                    if (event == Event.START) {
                        SiteManager siteManager = SiteManager.getInstance();
                        Service service = null;

                        // Looks the service up and checks its provider against two constants; if
                        // it is missing or the provider does not match, no actor is created.
                        if ((service = siteManager.getServiceManager().
                                getService(folderName, serviceName, serviceType)) != null &&
                                (service.getProvider().equalsIgnoreCase(STRINGS[8]) || service.getProvider().
                                        equalsIgnoreCase(STRINGS[9]))) {
                            logger.debug(STRINGS[1] + fqsn + "");

                            // A START for a service that already has an actor leaves the existing
                            // one in place.
                            if (!serviceActors.containsKey(fqsn)) {
                                ActorRef actorRef = null;

                                // Type check against a constant decides between GPServiceActor and
                                // GenericServiceActor, as in INITIALIZE.
                                if (serviceType.equalsIgnoreCase(STRINGS[4])) {
                                    actorRef = getContext().actorOf(Props.create(GPServiceActor.class, folderName, serviceName, serviceType));

                                } else {
                                    actorRef = getContext().actorOf(Props.create(GenericServiceActor.class, folderName, serviceName, serviceType));
                                }

                                if (actorRef != null) {
                                    serviceActors.put(fqsn, actorRef);
                                }
                            }
                        }

                        // respond with success
                        Message managementResponse = Message.buildManagementResponse(ResponseStatus.SUCCEEDED, null);
                        getSender().tell(managementResponse, getSelf());

                        break;
                    }

                    //Stop a service
                    if (event == Event.STOP && serviceActors.containsKey(fqsn)) {
                        context().stop(serviceActors.get(fqsn));
                        serviceActors.remove(fqsn);

                        //Send response back
                        Message managementResponse = Message.buildManagementResponse(ResponseStatus.SUCCEEDED, null);
                        getSender().tell(managementResponse, getSelf());
                        break;
                    }

                    // forward the stats request to the service actor
                    if(event ==  Event.STATS && serviceActors.containsKey(fqsn)) {
                        // Forwarded with the original sender so the service actor answers the
                        // requester directly.
                        serviceActors.get(fqsn).tell(message, getSender());
                        break;
                    }
                }
                //Any other resource or event gets a service not found error
                replyServiceNotFound((Message)message);

                break;

            case SERVICE_REQUEST:
                // forward the service requests to the matching service actor
                String fqsnService = ((ServiceRequest)(((Message)message).messageData)).fqsn;

                if(serviceActors.containsKey(fqsnService)) {
                    serviceActors.get(fqsnService).tell(message, getSender());
                    break;
                }
                replyServiceNotFound((Message)message);
                break;

            // Exception messages are only logged at debug level; no reply is sent.
            case EXCEPTION:
                Exception e = (Exception)((Message)message).messageData;
                logger.debug(e);
                break;

            default:
                break;
        }
    }

    /**
     * Counts down the latch carried by the request before replying, then sends an EXCEPTION
     * message built from the SERVICE_NOT_FOUND log code.
     */
    private void replyServiceNotFound(Message requestMessage) {
        requestMessage.waitTimeoutLatch.countDown();
        Message message = new Message();
        message.type =  MessageType.EXCEPTION;
        message.messageData = new Exception(AgsadminLogCode.SERVICE_NOT_FOUND.message());
        // The reply goes to the sender of the message currently being handled.
        getSender().tell(message, getSelf());
    }
}
