/*
 * Serves catalog requests for an Akka actor: each incoming Message carrying a ServiceRequest is
 * answered either locally for WSDL requests, or by a remote utility object obtained from a server
 * context. The server context and utility object are created by initContext on a non-WSDL request
 * when no utility object exists, or after a connection failure. releaseContext tears them down
 * when a remote call fails or the actor stops. Replies go back to the sender as CATALOG_RESPONSE
 * messages, and log texts and configuration values come from a string table built once when the
 * class loads.
 */
package com.esri.arcgis.discovery.admin.rediscovery.actors;

import akka.actor.UntypedActor;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.WsdlRequest;
import com.esri.arcgis.discovery.WsdlResponse;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.rediscovery.util.Message;
import com.esri.arcgis.discovery.admin.rediscovery.util.RemoteCatalog;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceRequest;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.servicelib.AGSCapacityException;
import com.esri.arcgis.discovery.servicelib.AGSException;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerContext;
import com.esri.arcgis.discovery.servicelib.ServerContextFactory;
import com.esri.arcgis.discovery.servicelib.ServerContextType;
import com.esri.arcgis.discovery.servicelib.UtilityObject;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.WSDLUtil;

import java.io.File;
import java.rmi.ConnectException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

public class ESRICatalogServerActor extends UntypedActor {

    public static final String ISOLATION_LEVEL_PROP      = "";
    public static final String MAX_INST_PER_CTXT_PROP    = "";
    public static final String ISOLATION_LEVEL_IN_PROC   = "";
    public static final String ISOLATION_LEVEL_HIGH      = "";
    public static final String ISOLATION_LEVEL_LOW       = "";

    private String isolationLevel = null;
    /**
     * Shared by onReceive, initContext and releaseContext; null until initContext has run.
     */
    private ServerContext serverContext = null;
    private UtilityObject utilityObject = null;
    private  Logger logger    = LoggerFactory.getServerLogger(PathFinder.getDefaultLogHomeDir(),
            PathFinder.getEtcDir(false),
            PathFinder.getDefaultStatsDir());

    /* Encoded string table, decoded once when the class is loaded. */
    private static final String[] STRINGS;

    static {
        // Each entry is decoded in order, so STRINGS[i] comes from encoded[i]; the indexes used
        // elsewhere in the class depend on this order.
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", ""
        };
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            STRINGS[index] = decode(encoded[index]);
        }
    }

    /**
     * Decodes a string by XOR-ing each character with a rotating five-value key.
     */
    private static String decode(String value) {
        // Works on a copy of the characters. The character at position p is XORed with the
        // constant chosen by p % 5, so positions 0 and 5 use the same constant, and applying
        // decode twice gives back the input.
        char[] chars = value.toCharArray();
        for (int position = 0; position < chars.length; position++) {
            int key;
            switch (position % 5) {
                case 0:
                    key = 121;
                    break;
                case 1:
                    key = 101;
                    break;
                case 2:
                    key = 12;
                    break;
                case 3:
                    key = 94;
                    break;
                default:
                    key = 62;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
        }
        // Interning makes equal results share one instance, which the reference comparison in
        // initContext relies on.
        return new String(chars).intern();
    }

    @Override
    public void preStart() throws Exception {
    }

    public void onReceive(Object message) throws  Exception {
        Response    response    = null;
        Request     request     = null;
        Message     respMessage = null;
        Message     requestMessage;
        ServiceRequest serviceRequest;
        try {
            // Objects that are not a Message are dropped with no reply.
            if (message instanceof Message) {
                requestMessage = (Message) message;
                // If messageData has another type, a ClassCastException is thrown here, which the
                // last catch logs and rethrows wrapped.
                serviceRequest = (ServiceRequest) requestMessage.messageData;
                if (serviceRequest != null) {
                    request = serviceRequest.request;
                }
                // check whether  request is null or not
                if (request == null) {
                    // Returns without replying when the message has no ServiceRequest or its
                    // request is null.
                    return;
                }

                if (request instanceof WsdlRequest) {
                    response = handleWsdlRequest((WsdlRequest) request);
                } else {
                    // The utility object is created on first use, after logging that it was
                    // absent.
                    if (utilityObject == null) {
                        logger.log(Level.SEVERE,
                                AgsadminLogCode.SO_INSTANCE_CRASHED.params(STRINGS[2]));
                        initContext();
                    }
                    response = utilityObject.handleRequest(request);
                }
                respMessage =
                        Message.buildServiceResponse(response, Message.MessageType.CATALOG_RESPONSE);
                getSender().tell(respMessage, getSelf());
            }
        }catch (ConnectException ce) {
            logger.log(Level.SEVERE,AgsadminLogCode.SO_INSTANCE_CRASHED.params(STRINGS[6]));
            try {
                initContext();
                response = utilityObject.handleRequest(request);
                getSender().tell(Message.buildServiceResponse(response, Message.MessageType.CATALOG_RESPONSE), getSelf());
            } catch (Exception e) {
                throw new Exception(e);
            }

        } catch(RemoteException re){

            logger.log(Level.SEVERE,AgsadminLogCode.REQUEST_PROCESSING_FAILED.params(STRINGS[1]));
            logger.debug(re);

            // Remote resources are released before rethrowing, and the thrown text joins the
            // logged message with the cause.
            releaseContext();
            throw new Exception(AgsadminLogCode.REQUEST_PROCESSING_FAILED.params(STRINGS[5]).message()+re);
        } catch (Exception e) {
            // Any other failure, including one from WSDL generation or initContext, is logged with
            // its stack and rethrown wrapped.
            LogCode msgCode = AgsadminLogCode.REQUEST_PROCESSING_FAILED.params(STRINGS[3]);
            logger.log(Level.SEVERE,msgCode,e);
            throw new Exception(AgsadminLogCode.REQUEST_PROCESSING_FAILED.params(STRINGS[4]).message()+e);
        }


    }

    @Override
    public void aroundPostStop() {
        // Runs when Akka stops the actor, so the remote resources go with it.
        releaseContext();
    }

    /**
     * Builds the WSDL for the service catalog.
     *
     * @param request The request from the server.
     * @return A response to the request.
     */
    protected Response handleWsdlRequest(WsdlRequest request) throws Exception {
        Response wsdlResponse;
        String uri = request.getRequestURL();
        // Appends the platform separator so WSDLUtil receives a directory path ending in a
        // separator.
        String schemaDir = PathFinder.getXmlSchemaDir() + File.separator;
        String wsdlString = WSDLUtil.getWSDLForServiceCatalog(uri, schemaDir);

        wsdlResponse = new WsdlResponse(wsdlString);
        return wsdlResponse;
    }


    /**
     * Chooses an isolation level, maps it to a context type and an instance limit, then creates
     * the server context and the RemoteCatalog utility object. Callers must run this before using
     * utilityObject, and its AGS and remote exceptions propagate to onReceive.
     */
    private void initContext()
            throws AGSException, AGSCapacityException, RemoteException {
        // Stays the context type unless the level matches one of the two checks below.
        ServerContextType ctxType = ServerContextType.HIGH_ISOLATION;
        logger.debug(STRINGS[11] + isolationLevel + "");
        /* Get the isolation level. */
        try {
            isolationLevel = STRINGS[20];
        } catch (IllegalArgumentException ie) {
            /* If the property isn't found, set to null and effectively ignore it. */
            logger.log(Level.WARNING, AgsadminLogCode.MISSING_ISOLATION_LEVEL_PROPERTY.params(STRINGS[7]));
            isolationLevel = null;
        }
        /* Fall back to a default when the isolation level is missing or not recognised. */
        if (isolationLevel == null)
            isolationLevel = STRINGS[12];
        else if (!isolationLevel.equalsIgnoreCase(STRINGS[9])
                && !isolationLevel.equalsIgnoreCase(STRINGS[17])
                && !isolationLevel.equalsIgnoreCase(STRINGS[18]))
            isolationLevel = STRINGS[14];

        /* Get the max number of instances allowed per context for this server. */
        int maxInstances = 1;
        // Compares references, not contents, so this holds only when isolationLevel is the same
        // interned instance as STRINGS[15]. When it holds, up to 8 instances are allowed per
        // context; otherwise the limit is 1.
        if (isolationLevel == STRINGS[15])
            maxInstances = 8;
        logger.debug(STRINGS[19]);
        /* convert the isolation level into the context type. */
        if (isolationLevel.equalsIgnoreCase(STRINGS[13]))
            ctxType = ServerContextType.INPROC;
        else
        if (isolationLevel.equalsIgnoreCase(STRINGS[16]))
            ctxType = ServerContextType.LOW_ISOLATION;

        List list = new ArrayList();
        list.add(STRINGS[21]);
        // Creates a server-product context with the chosen type and limit and a one-entry list.
        // The result replaces any earlier serverContext without releasing it.
        serverContext = ServerContextFactory.createContext(
                ctxType,
                maxInstances,
                EsriProductCode.SERVER,
                STRINGS[10],
                list );
        logger.debug(STRINGS[8]);

        // Create the utility object.
        utilityObject = serverContext.createUtilityObject(RemoteCatalog.class.getName(), null);
    }


    /**
     * Release the server context and utility object.
     */
    private void releaseContext() {
        // Shuts down the utility object first, then releases the server context.
        logger.debug(STRINGS[0]);
        /* shutdown the utility object. */
        if (utilityObject != null) {
            try {
                // After a ConnectException the method returns early, so serverContext.release is
                // skipped; any other exception is ignored and release still runs.
                utilityObject.shutdown();
            } catch (ConnectException e) {
                /* On a connection failure drop both references without releasing the context. */
                utilityObject = null;
                serverContext = null;
                return;
            } catch (Exception e) {
                /* Ignore all other exceptions. */
            }
        }

        /* Release the server context. */
        if (serverContext != null) {
            try {
                serverContext.release();
            } catch (Exception e) {
                /* ignore it. */
            }
            // Cleared even when release throws, so a later initContext builds a new context.
            serverContext = null;
        }
    }
}
