/*
 * Answers catalog requests by handing each one to a single daemon worker thread and waiting for
 * its reply; the worker queries the admin client for folders, services, token settings and message
 * format and version. Callers put a Request on a shared input queue and block on a shared output
 * queue. The worker takes requests in FIFO order, turns SOAP text or binary bytes into an engine
 * message, routes it by message name to a builder method, and serializes the built message back in
 * the same format. init must run first: it loads JARs onto the classpath, starts the worker and
 * waits on a latch until engine and license startup has finished, rethrowing a startup failure.
 * Processing failures come back as empty responses carrying the exception, and cleanup stops the
 * worker with a flag and an interrupt.
 */
package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.BinaryRequest;
import com.esri.arcgis.discovery.BinaryResponse;
import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.SecurityCredential;
import com.esri.arcgis.discovery.SoapRequest;
import com.esri.arcgis.discovery.SoapResponse;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.services.Extension;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.impl.EmptyResponse;
import com.esri.arcgis.discovery.servicelib.impl.ShutdownRequest;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.JSONUtil;
import com.esri.arcgis.discovery.util.JarUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.TomcatUtil;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.server.IServiceDescription3;
import com.esri.arcgis.server.IServiceDescription3Proxy;
import com.esri.arcgis.server.IServiceDescriptionArray;
import com.esri.arcgis.server.IServiceDescriptionArrayProxy;
import com.esri.arcgis.system.AoInitialize;
import com.esri.arcgis.system.EngineInitializer;
import com.esri.arcgis.system.IDocumentVersion;
import com.esri.arcgis.system.IMemoryBlobStream2;
import com.esri.arcgis.system.IMessage;
import com.esri.arcgis.system.IPersistStream;
import com.esri.arcgis.system.IStream;
import com.esri.arcgis.system.IStringArray;
import com.esri.arcgis.system.IXMLSerializeData;
import com.esri.arcgis.system.IXMLStream;
import com.esri.arcgis.system.MemoryBlobStream;
import com.esri.arcgis.system.Message;
import com.esri.arcgis.system.StrArray;
import com.esri.arcgis.system.XMLStream;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Processes catalog requests on a dedicated worker thread.
 * <p>
 * The usage pattern is as follows:
 * <ul>
 *  <li>Call <code>init()</code> to start the worker thread</li>
 *  <li>Use the <code>handleRequest()</code> method to issue requests</li>
 *  <li>Clean up by calling <code>cleanup()</code> when done</li>
 * </ul>
 */
public class Catalog {
    /**
     * Set once by init after its null check; stays null until init has run.
     */
    protected String id = null;
    /**
     * Created and started by init; cleanup accepts it being null, so cleanup before init does
     * nothing.
     */
    protected CatalogThread catalogThread = null;
    /**
     * This same queue instance is handed to the worker's constructor, so requests put here are the
     * ones the worker takes, in FIFO order.
     */
    protected BlockingQueue<Request> inQueue = new LinkedBlockingQueue<Request>();
    /**
     * Shared with the worker the same way. handleRequest takes the next response here as the
     * answer to the request it just queued, which relies on the worker putting one response per
     * processed request, in the order the requests were taken.
     */
    protected BlockingQueue<Response> outQueue = new LinkedBlockingQueue<Response>();
    /**
     * Created in init and passed to the worker through setLogger, so both sides write to the same
     * server logger.
     */
    protected Logger logger = null;

    /**
     * Key that decode cycles through to resolve the entries of stringTable when the class loads.
     */
    private static final int[] STRING_KEY = {88, 93, 74, 63, 107};
    /**
     * Resolved once at class load. loadClasspath uses entry 3 as the subdirectory name, entry 0 as
     * the file-name suffix to match, and entries 1 and 2 as the text placed around the JAR name in
     * its debug message.
     */
    private static final String[] stringTable = {
            decode("", STRING_KEY), decode("", STRING_KEY), decode("", STRING_KEY), decode("", STRING_KEY)
    };
    
    public Catalog() {
        super();
    }

    /*
     * Decodes an encoded text by XOR-ing each character with the key, cycling through the key.
     */
    private static String decode(String encoded, int[] key) {
        // toCharArray gives a fresh array, so the characters can be changed in place without
        // touching the input string.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            // The key index wraps with the modulus: with a five-entry key, character index 6 uses
            // key[1] and index 10 uses key[0], so a key shorter than the text is reused from its
            // start.
            chars[index] = (char) (chars[index] ^ key[index % key.length]);
        }
        // Interning makes equal resolved texts share one String instance.
        return new String(chars).intern();
    }
    
    /**
     * Initializes this catalog with the given id and starts its worker thread.
     *
     * @param id id of this catalog
     */
    public void init(String id) throws Exception {
        // A null id is rejected before any field is set or any thread is started.
        Args.checkForNull(id);
        this.id = id;
        // Built from the default log, configuration and statistics directories; the same logger is
        // later given to the worker.
        logger = LoggerFactory.getServerLogger(PathFinder.getDefaultLogHomeDir(),
                PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
        // Runs before the worker thread is created, so the JARs are added before the worker starts
        // the engine and license.
        loadClasspath();
        //wait until the worker thread has finished its startup
        CountDownLatch startLatch = new CountDownLatch(1);
        // The worker receives the shared queues and the latch; it counts the latch down when its
        // startup block ends, whether startup succeeded or failed.
        catalogThread = new CatalogThread(inQueue, outQueue, startLatch);
        catalogThread.setLogger(logger);
        catalogThread.start();
        // Blocks until that count-down; without it, a caller could queue requests before the
        // engine and license were set up.
        startLatch.await();
        //look to see if there was an error
        synchronized(outQueue) {
            // The only response that can be waiting at this point comes from the worker's startup,
            // and it puts one only on failure, before counting the latch down. Holding the lock on
            // outQueue keeps the peek and poll together.
            if(outQueue.peek() != null) {
                Response resp = outQueue.poll();
                if(resp != null && resp.getException() != null) {
                    Throwable t = resp.getException();
                    logger.log(Level.SEVERE, CatalogLogCode.INTERNAL_SERVER_ERROR.params(t.getLocalizedMessage()), t);
                    // Logged and rethrown unchecked; by now the worker has already returned from
                    // run, so this catalog cannot serve requests.
                    throw new RuntimeException(t);
                }
            }
        }
    }
    /*
     * Adds the JARs from a subdirectory of the ArcGIS lib directory to the classpath.
     */
    protected void loadClasspath() {
        // The directory is a subdirectory of the library directory, named by a string table entry.
        File soclibdir = new File(PathFinder.getArcGISLibDir(false) +
                File.separator + stringTable[3]);

        // Every entry of the directory is examined; only those whose lower-cased name ends with
        // the suffix entry are loaded.
        File[] jars = soclibdir.listFiles();
        int len = jars.length;
        
        for(int i=0; i<len; i++)
        {
            File jar = jars[i];
            // Matching uses the lower-cased file name, so the case of the name on disk does not
            // affect the suffix test.
            if (jar.getName().toLowerCase().endsWith(stringTable[0])) {
                try {
                    JarUtil.loadJar(jar.getAbsolutePath()); // Add to SE classpath
                }
                catch (Throwable t) {
                    // A JAR that fails to load, for any Throwable, is logged at debug level and
                    // skipped; the loop goes on with the remaining files.
                    logger.debug(stringTable[1] +
                                 jar.getName() + stringTable[2] +
                                 t.getLocalizedMessage());
                }
            }
        }
    }
    
    /**
     * Retrieves the unique id of this catalog.
     *
     * @return id
     */
    public String getCatalogID() {
        // Null until init has run.
        return id;
    }
    
    /**
     * Sends the given catalog <code>Request</code> to the worker thread and waits for the response.
     *
     * @param request - the request to send
     * @return the response from the worker thread
     */
    protected Response handleRequest(Request request) throws Exception {
        logger.log(Level.FINE, CatalogLogCode.REQUEST_RECEIVED);
        
        // A null request is logged and rejected here, so nothing is put on the input queue for it.
        if(request == null) {
            logger.log(Level.SEVERE, CatalogLogCode.REQUEST_CANNOT_BE_NULL);
            throw new Exception(CatalogLogCode.REQUEST_CANNOT_BE_NULL.message());
        }
        
        // Put and take are paired: the call blocks until the worker has answered, so a caller sees
        // its requests handled one at a time.
        enqueueRequest(request);
        Response response = dequeueResponse();
        // An error response from the worker carries the exception it caught; it is rethrown here
        // wrapped in a plain Exception so the caller gets the failure rather than an empty
        // response.
        if(response.getException() != null)
            throw new Exception(response.getException());
        
        logger.log(Level.FINE, CatalogLogCode.PROCESSED_REQUEST);
        
        return response;
    }
    
    /**
     * Cleans-up all resources being used by this catalog.
     */
    public void cleanup() {
        // Nothing to stop if init never created the thread or the worker has already ended, for
        // example after a startup failure.
        if(catalogThread == null || !catalogThread.isAlive()) return;
        
        // Sets the stop flag and interrupts the worker so a take blocked on the input queue
        // returns.
        catalogThread.stopThread();
    }
    
    /*
     * Adds the given <code>Request</code> to the FIFO inQueue.
     */
    protected void enqueueRequest(Request req) {
        try {
            // The queue is unbounded, so put only fails by interruption; in that case the request
            // is dropped and just an info line is logged.
            inQueue.put(req);
        } catch (InterruptedException e) {
            //being shut down
            logger.log(Level.INFO, CatalogLogCode.SHUTTING_DOWN);
        }
    }
    
    /*
     * Tries to dequeue (remove) a <code>Response</code> from the blocking outQueue
     */
    protected Response dequeueResponse()  {
        try {
            // Waits with no timeout for the worker's reply; if the calling thread is interrupted,
            // null is returned in place of a response.
            return outQueue.take();
        } catch (InterruptedException e) {
            //being shut down
            logger.log(Level.INFO, CatalogLogCode.SHUTTING_DOWN);
            return null;
        }
    }
    
    /**
     * This class is used to process incoming requests in a separate thread.
     */
    private class CatalogThread extends Thread {
        /**
         * Key that decode cycles through for the worker's string table.
         */
        private static final int[] THREAD_STRING_KEY = {72, 46, 75, 90, 39};
        private static final String secondDecodedText = decode("", THREAD_STRING_KEY);
        private static final String fourthDecodedText = decode("", THREAD_STRING_KEY);
        private static final String firstDecodedText = decode("", THREAD_STRING_KEY);
        private static final String thirdDecodedText = decode("", THREAD_STRING_KEY);
        /**
         * Source for threadStrings; the static block resolves each entry by its index, and the
         * methods below read those index positions as log texts, message names, parameter names
         * and proxy arguments.
         */
        private static final String[] ENCODED_THREAD_STRINGS = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", ""
        };
        /**
         * Same length as the source array, so each resolved entry sits at the same index as its
         * source.
         */
        private static final String[] threadStrings = new String[ENCODED_THREAD_STRINGS.length];

        static {
            // Runs once when the nested class is initialized, before any worker is constructed.
            for (int index = 0; index < ENCODED_THREAD_STRINGS.length; index++) {
                threadStrings[index] = decode(ENCODED_THREAD_STRINGS[index], THREAD_STRING_KEY);
            }
        }

        /**
         * Replaced in the constructor by the catalog's queue; the instance created here is not the
         * one used after construction.
         */
        protected BlockingQueue<Request> inQueue = new LinkedBlockingQueue<Request>();
        protected BlockingQueue<Response> outQueue = new LinkedBlockingQueue<Response>();
        
        /**
         * Written by stopThread from the caller's thread and read at the top of each loop pass in
         * run.
         */
        private boolean stopRequested = false;
        /**
         * Default logger used until setLogger replaces it with the catalog's logger.
         */
        private Logger logger =
                LoggerFactory.getServerLogger(PathFinder.getDefaultLogHomeDir(),
                                              PathFinder.getEtcDir(false),
                                              PathFinder.getDefaultStatsDir());
        /**
         * Counted down exactly once, in the finally block of run's startup step.
         */
        private CountDownLatch startLatch = null;
        //admin client will be responsible for handling requests
        private AdminClient adminClient = null;
        
        /**
         * Constructor.
         *
         * @param inQueue  - the queue from which we get incoming requests from a client
         * @param outQueue - the queue into which we put our responses
         * @param startLatch - counted down once startup has finished
         */
        public CatalogThread(BlockingQueue<Request> inQueue, BlockingQueue<Response> outQueue, CountDownLatch startLatch) {
            super();
            // The queues are the catalog's own instances, so both threads see the same requests
            // and responses.
            this.inQueue = inQueue;
            this.outQueue = outQueue;
            this.startLatch = startLatch;
            // The thread name comes from the string table.
            setName(threadStrings[17]);
            // A daemon thread does not keep the JVM alive on its own, so a catalog that is never
            // cleaned up does not block exit.
            setDaemon(true); //allow JVM to exit by setting ourselves as a background thread
        }
        
        /*
         * Dequeues a <code>Request</code> from the inQueue, processes it, and
         * enqueues a response to the outQueue
         */
        @Override
        public void run() {
            //set up the admin client and initialize the engine and license
            try {
                // Admin client, engine and license are all set up on this thread, which is the one
                // that then processes every message.
                adminClient = new AdminClient();
                logger.log(Level.FINE, CatalogLogCode.INIT_ENGINE);
                // The engine is initialized for the server product code before the license object
                // is created and initialized.
                EngineInitializer.initializeServer(EsriProductCode.SERVER.toInt());
                logger.log(Level.FINE, CatalogLogCode.INIT_LICENSE);
                AoInitialize aoInit = new AoInitialize();
                aoInit.initialize(30);
            } catch(Throwable t) {
                // Any Throwable during startup, errors included, ends the thread: the exception is
                // queued as an empty response for init to find, and run returns without entering
                // the loop.
                logger.log(Level.SEVERE, CatalogLogCode.CATALOG_STARTUP_FAILED, t);
                Response errorResp = new EmptyResponse();
                errorResp.setException(t);
                sendResponse(errorResp);
                return;
            } finally {
                // Runs after the catch block has queued its error response, so init never wakes
                // before the failure is on the output queue; it also runs on success, so init
                // never waits forever.
                startLatch.countDown();
            }
            
            // Loops until stopThread sets the flag, a shutdown request arrives, or a blocked take
            // is interrupted.
            while(!stopRequested) {
                Request request = null;
                try {
                    request = takeRequest();
                    // Both the null returned after an interrupted take and a ShutdownRequest end
                    // the loop without sending any response.
                    if (request == null || (Object) request instanceof ShutdownRequest) {
                        logger.log(Level.FINE, CatalogLogCode.SHUTTING_DOWN);
                        break;
                    }
                    // processRequest throws on failure; each handler below turns the failure into
                    // an empty response carrying the exception, so the caller blocked on the
                    // output queue still gets a reply for that request.
                    Response response = processRequest(request);
                    sendResponse(response);
                } catch (AutomationException ae) {
                    // The engine message is rewritten with replaceAll, whose first argument is a
                    // regular expression, so that the matched text is replaced by a prefix
                    // followed by the error code in hexadecimal; the logged text then carries the
                    // numeric code.
                    String errorMsg= ae.getMessage().replaceAll(threadStrings[7], 
                        threadStrings[6] 
                        + Long.toHexString(ae.getCode()) + "");
                    // Unlike the handlers below, this one logs only the rewritten message, not the
                    // exception's stack trace.
                    logger.log(Level.SEVERE, CatalogLogCode.ERROR_PROCESSING_CATALOG_REQUEST.params(errorMsg));
                    Response errorResp = new EmptyResponse();
                    errorResp.setException(ae);
                    sendResponse(errorResp);
                } catch (IOException ioe) {
                    logger.log(Level.SEVERE, CatalogLogCode.ERROR_PROCESSING_CATALOG_REQUEST.params(ioe.getLocalizedMessage()), ioe);
                    Response errorResp = new EmptyResponse();
                    errorResp.setException(ioe);
                    sendResponse(errorResp);
                } catch (UnsupportedOperationException ue) {
                    // UnsupportedOperationException is a RuntimeException, so this handler must
                    // stay above the RuntimeException handler to be reached.
                    logger.log(Level.SEVERE, CatalogLogCode.ERROR_PROCESSING_CATALOG_REQUEST.params(ue.getLocalizedMessage()), ue);
                    Response errorResp = new EmptyResponse();
                    errorResp.setException(ue);
                    sendResponse(errorResp);
                } catch (RuntimeException mle) {
                    logger.log(Level.SEVERE, CatalogLogCode.ERROR_PROCESSING_CATALOG_REQUEST.params(mle.getLocalizedMessage()), mle);
                    Response errorResp = new EmptyResponse();
                    errorResp.setException(mle);
                    sendResponse(errorResp);
                }
                catch (Exception e) {
                    // Catches the checked exceptions not handled above; any Error is not caught
                    // here and ends the thread.
                    logger.log(Level.SEVERE, CatalogLogCode.ERROR_PROCESSING_CATALOG_REQUEST.params(e.getLocalizedMessage()), e);
                    Response errorResp = new EmptyResponse();
                    errorResp.setException(e);
                    sendResponse(errorResp);
                }
            }
        }
        
        /*
         * Processes the given <code>Request</code>.
         */
        private Response processRequest(Request request) throws AutomationException, IOException, Exception {
            // Binary requests are tested first; a request that is neither binary nor SOAP gets an
            // IOException, which run returns as an error response.
            if((Object) request instanceof BinaryRequest)
                return handleBinaryRequest((BinaryRequest)(Object)request);
            else if(request instanceof SoapRequest)
                return handleSoapRequest((SoapRequest)request);
            else
                throw new IOException(CatalogLogCode.UNKNOWN_REQUEST_TYPE.message());
        }
        
        /*
         * Processes the given <code>SoapRequest</code>.
         */
        private Response handleSoapRequest(SoapRequest req) throws AutomationException, IOException, Exception {
            //get the SOAP request and rebuild it as a Message object
            String soapReq = req.getSoapRequest();
            logger.debug(threadStrings[2]);

            // The SOAP text is loaded into an XML stream and the engine message is read from that
            // stream.
            IXMLStream xmlStream = new XMLStream();
            xmlStream.loadFromString(soapReq);

            IMessage soapReqMsg = new Message();
            soapReqMsg.readXML((IStream)xmlStream);
            
            // Starts empty, so dispatch always receives a map even when the request carries no
            // environment properties.
            Map envProperties = new HashMap();
            String envPropsKey = threadStrings[0];
            // The environment properties arrive as one JSON string under a fixed key; when present
            // it is parsed and turned into the map that replaces the empty one.
            String envPropsStr = (String) req.getAllEnvProperties().get(envPropsKey);
            
            if( envPropsStr != null) {
                JSONObject jsonObj = new JSONObject(envPropsStr);
                envProperties = JSONUtil.toMap(jsonObj);
            }
            // The request URL, folder name and credential from the request decide which folders
            // and services the builders return.
            IMessage soapRespMsg = dispatchMessage(soapReqMsg, req.getRequestURL(), req.getFolderName(),
                                                   req.getSecurityCredential(), envProperties);
            
            logger.debug(threadStrings[1]);
            
            //now serialize the Message response to SOAP
            IXMLStream respStream = new XMLStream();
            // The reply message is serialized to XML text the same way the request was read, so
            // SOAP callers get SOAP back.
            soapRespMsg.writeXML((IStream)respStream);
            String soapResponse = respStream.saveToString();

            return new SoapResponse(soapResponse);
        }
        
        /*
         * Processes the given <code>BinaryRequest</code>.
         */
        private Response handleBinaryRequest(BinaryRequest req) throws AutomationException, IOException, Exception {
            logger.debug(threadStrings[18]);
            
            // The request bytes are copied into an in-memory stream of exactly their length, and a
            // new message loads itself from that stream through its persistence interface.
            MemoryBlobStream stream = new MemoryBlobStream();
            int count = req.getBinaryRequest().length;
            ((IMemoryBlobStream2) stream).importFromMemory(req.getBinaryRequest(), count);

            IPersistStream ps = new Message();
            ps.load(stream);

            // The object that loaded the bytes is the message passed on for dispatch.
            IMessage binReqMsg = (IMessage)ps;
            
            /*
              get Json object for the Env properties and store them in a map to be passed to dispatcher
            */
            Map envProperties = new HashMap();
            // Same environment-property handling as the SOAP path, under the key held in a
            // different string table entry.
            String envPropsKey = threadStrings[19];
            String envPropsStr = (String) req.getAllEnvProperties().get(envPropsKey);
            if( envPropsStr != null) {
                JSONObject jsonObj = new JSONObject(envPropsStr);
                envProperties = JSONUtil.toMap(jsonObj);
            }

            // Dispatch is shared with the SOAP path; only the decoding before and the encoding
            // after differ.
            IMessage binRespMsg = dispatchMessage(binReqMsg, req.getRequestURL(), req.getFolderName(),
                                                  req.getSecurityCredential(), envProperties);
            
            MemoryBlobStream blobStream = new MemoryBlobStream();
            IPersistStream ips = (IPersistStream)binRespMsg;
            logger.debug(threadStrings[20]);
            
            // The document version is set on the stream before save, so the reply is written in
            // that version's format.
            IDocumentVersion docVersion = (IDocumentVersion)blobStream;
            docVersion.setDocumentVersion(9);
            
            ips.save(blobStream, -1);

            // One-element arrays serve as out parameters: getMemory fills byteArray[0] with the
            // stream's bytes and size[0] with their count.
            int[] size = new int[1];
            byte[][] byteArray = new byte[1][];

            ((IMemoryBlobStream2)blobStream).getMemory(byteArray, size);

            // Only the byte array goes into the response; the size value is not used.
            Response resp = new BinaryResponse(byteArray[0]);

            return resp;
        }
        
        /*
         * Dispatches the given request to the appropriate handler and returns the associated response Message.
         */
        private IMessage dispatchMessage(IMessage reqMessage, String requestURL, String folderName,
                                         SecurityCredential securityCredential, Map<String,String> envProperties) throws AutomationException, IOException, Exception {
            // A null message is rejected with a NullPointerException, which run returns as an
            // error response.
            if(reqMessage == null)
                throw new NullPointerException(CatalogLogCode.INPUT_MESSAGE_MUST_NOT_BE_NULL.message());
            
            IMessage retMsg = null;
                        
            // The name is compared, ignoring case, against seven string table entries in turn; the
            // first match picks the builder, and a name matching none of them gets an
            // UnsupportedOperationException.
            String name = reqMessage.getName();
            
            if(name.equalsIgnoreCase(threadStrings[48]))
                retMsg = buildServicesInFoldersMessage(reqMessage, requestURL, folderName, securityCredential, envProperties);
            else if(name.equalsIgnoreCase(threadStrings[43]))
                retMsg = buildServicesMessage(reqMessage, requestURL, folderName, securityCredential, envProperties);
            else if(name.equalsIgnoreCase(threadStrings[44]))
                retMsg = buildFoldersMessage(reqMessage, folderName, securityCredential);
            else if(name.equalsIgnoreCase(threadStrings[45]))
                retMsg = buildMessageVersionMessage(reqMessage);
            else if(name.equalsIgnoreCase(threadStrings[49]))
                retMsg = buildMessageFormatMessage(reqMessage);
            else if(name.equalsIgnoreCase(threadStrings[46]))
                retMsg = buildTokenServiceUrlMessage(reqMessage,requestURL);
            else if(name.equalsIgnoreCase(threadStrings[47]))
                retMsg = buildTokenRequiredMessage(reqMessage);            
            else
                throw new UnsupportedOperationException(CatalogLogCode.UNKNOWN_REQUEST_TYPE.message());
            return retMsg;
        }
        
        /**
         * Replies with one boolean parameter telling whether the admin client requires a token.
         */
        private IMessage buildTokenRequiredMessage(IMessage reqMsg) throws Exception {
            logger.debug(threadStrings[14]);
            IMessage respMsg = new Message();
            // The request's namespace is copied when present, so the reply is in the same
            // namespace; every builder below does the same.
            if(reqMsg.getNamespaceURI() != null) {
                respMsg.setNamespaceURI(reqMsg.getNamespaceURI());
            }
            
            boolean tokenRequired = adminClient.isTokenRequired();
            //start populating the message
            respMsg.setName(threadStrings[16]);
            respMsg.getParameters().addBoolean(threadStrings[15], tokenRequired);
            return respMsg;
        }

        /**
         * Replies with one string parameter holding the full token service URL, made from the
         * request URL and the admin client's relative token URL, or an empty string when the admin
         * client gives none.
         */
        private IMessage buildTokenServiceUrlMessage(IMessage reqMsg, String requestURL) throws Exception {
            String tokenURL="";
            logger.debug(threadStrings[39]);
            IMessage respMsg = new Message();
            if(reqMsg.getNamespaceURI() != null) {
                respMsg.setNamespaceURI(reqMsg.getNamespaceURI());
            }
            
            // Every occurrence of a fixed segment is removed from the request URL to get the base:
            // for a request URL B followed by that segment and a relative token URL R, the token
            // URL becomes B followed by R.
            String base = requestURL.replace(threadStrings[36], "");
            String url = adminClient.getTokenServiceURL();
            if( url == null || url.equals("")) {
                tokenURL = "";
            }
            else {
                String rel_url = url;
                tokenURL = base + rel_url;
                
                // A positive port from the web server configuration means SSL is enabled and the
                // URL is converted to https; zero or a negative value keeps it as built.
                int ssl_port = TomcatUtil.isSSLEnabled(PathFinder.getWebServerHomeDir(false));
                if (!(ssl_port > 0)) {
                    respMsg.setName(threadStrings[37]);
                    respMsg.getParameters().addString(threadStrings[38], tokenURL);
                    return respMsg;
                }
                else {
                    tokenURL = TomcatUtil.convertToHttpsURL(tokenURL);
                    respMsg.setName(threadStrings[37]);
                    respMsg.getParameters().addString(threadStrings[38], tokenURL);
                    return respMsg;
                }
            }
            // Reached only when the admin client returned null or an empty URL, since both
            // branches above return early.
            tokenURL="";
            respMsg.setName(threadStrings[37]);
            respMsg.getParameters().addString(threadStrings[38], tokenURL);
            return respMsg;
        }
        
        private IMessage buildMessageFormatMessage(IMessage reqMsg) throws Exception {
            logger.debug(threadStrings[21]);
            IMessage respMsg = new Message();
            if(reqMsg.getNamespaceURI() != null) {
                respMsg.setNamespaceURI(reqMsg.getNamespaceURI());
            }
            String fmt = adminClient.getMessageFormat();
            // A null format yields a reply with at most the namespace set and no name or
            // parameters.
            if( fmt == null) {
                return respMsg;
            }
            //start populating the message
            respMsg.setName(threadStrings[23]);
            respMsg.getParameters().addString(threadStrings[22], fmt);
            return respMsg;
        }
        
        /**
         * Same shape as buildMessageFormatMessage, reporting the admin client's message version
         * instead.
         */
        private IMessage buildMessageVersionMessage(IMessage reqMsg) throws Exception {
            logger.debug(threadStrings[41]);
            IMessage respMsg = new Message();
            if(reqMsg.getNamespaceURI() != null) {
                respMsg.setNamespaceURI(reqMsg.getNamespaceURI());
            }
            String ver = adminClient.getMessageVersion();
            if( ver == null) {
                return respMsg;
            }
            //start populating the message
            respMsg.setName(threadStrings[40]);
            respMsg.getParameters().addString(threadStrings[42], ver);
            return respMsg;
        }
        
        /**
         * Replies with the folder names as a string array parameter. With a root folder set the
         * list is left empty; otherwise a federated server lists all folders, a credential lists
         * folders for its user name and roles, and an anonymous request passes null for both.
         */
        private IMessage buildFoldersMessage(IMessage reqMsg, String rootFolder, SecurityCredential securityCredential) throws Exception {
            logger.debug(threadStrings[3]);
            IMessage respMsg = new Message();
            if(reqMsg.getNamespaceURI() != null) {
                respMsg.setNamespaceURI(reqMsg.getNamespaceURI());
            }
            String[] folderNames = new String[0];
            if (!isNullOrEmpty(rootFolder)) {
                folderNames = new String[0];
            }
            else if (securityCredential != null) {
                if(SiteManager.getInstance().getSecurityManager().isFederatedServer()) {
                    folderNames = adminClient.getFolderNames();
                }
                else {
                    folderNames = adminClient.getFolderNames(securityCredential.getUsername(),splitRoles(securityCredential.getRoles()));
                }
            }
            else {
                folderNames = adminClient.getFolderNames(null,null);
            }
            
            IStringArray array = new StrArray();
            // A null array from the admin client gives an empty list, and null or empty names are
            // left out.
            if (folderNames != null) {
                for (String folderName : folderNames) {
                    if(!isNullOrEmpty(folderName))
                        array.add(folderName);
                }
            }
            //start populating the response message with the folder names
            respMsg.setName(threadStrings[4]);
            IXMLSerializeData xmls = respMsg.getParameters();
            xmls.addObject(threadStrings[5], array);
            
            return respMsg;
        }
        
        /**
         * Replies with service descriptions. With a root folder set, that folder's services are
         * returned only when the request names no folder or names the root folder ignoring case;
         * otherwise the array stays empty. Without a root folder, a request naming no folder gets
         * root services plus every folder's services, and a named folder gets only its own.
         */
        private IMessage buildServicesMessage(IMessage reqMsg, String requestURL, String rootFolder,
                                              SecurityCredential securityCredential, Map<String, String> envProperties) throws Exception {
            String logMessage = threadStrings[8];
            logger.debug(logMessage);
            
            //create the proxy class object to contain the response
            IServiceDescriptionArray serviceDescArray = new IServiceDescriptionArrayProxy(threadStrings[12], threadStrings[10], null);
            //get the folder name requested
            IXMLSerializeData serializeData = reqMsg.getParameters();
            // find returns a negative index when the request has no folder parameter, which leaves
            // folderName null.
            int folderIndex = serializeData.find(threadStrings[9]);
            String folderName = null;
            if(folderIndex >= 0)
                folderName = serializeData.getString(folderIndex);
            
            Service[] services = null;
            if( !isNullOrEmpty(rootFolder) ) {
                if (folderName == null || rootFolder.equalsIgnoreCase(folderName)) { 
                    if ( securityCredential != null) {
                        if(SiteManager.getInstance().getSecurityManager().isFederatedServer()) {
                            services = adminClient.getServicesInFederatedMode(rootFolder, Privilege.ACCESS ,envProperties);
                        }
                        else {
                            services = adminClient.getServices(rootFolder, securityCredential.getUsername(),splitRoles(securityCredential.getRoles()));
                        }
                    }
                    else {
                        services = adminClient.getServices(rootFolder, null,null);
                    }
                    // Passing a null folder means the root folder's services get no folder prefix
                    // in their names or URLs.
                    serviceDescArray = collectServices(null, services, requestURL, serviceDescArray);
                }
            }
            else {
                if( folderName == null) {
                    if (securityCredential != null) {
                        if(SiteManager.getInstance().getSecurityManager().isFederatedServer()) {
                            services = adminClient.getServicesInFederatedMode("", Privilege.ACCESS ,envProperties);
                        }
                        else {
                            services = adminClient.getServices("", securityCredential.getUsername(),splitRoles(securityCredential.getRoles()));
                        }
                    }
                    else {
                        services = adminClient.getServices("",null,null);
                    }
                    // Root-level services are collected first, unprefixed; each folder's services
                    // are then appended to the same array with that folder as prefix.
                    serviceDescArray = collectServices(null, services, requestURL, serviceDescArray);
                    //also include those from the other folders
                    if (securityCredential != null) {
                        List<String> roles = splitRoles(securityCredential.getRoles());
                        // Folders are listed by user name and roles even on a federated server;
                        // only the services within each folder are then fetched in federated mode.
                        String[] folderNames = adminClient.getFolderNames(securityCredential.getUsername(), roles);
                        for(String folder : folderNames) {
                            if(SiteManager.getInstance().getSecurityManager().isFederatedServer()) {
                                services = adminClient.getServicesInFederatedMode(folder, Privilege.ACCESS ,envProperties);
                            }
                            else {
                                services = adminClient.getServices(folder, securityCredential.getUsername(), roles);
                            }
                            serviceDescArray = collectServices(folder, services, requestURL, serviceDescArray);
                        }
                    }
                    else {
                        String[] folderNames = adminClient.getFolderNames(null, null);
                        for(String folder : folderNames) {
                            services = adminClient.getServices(folder, null, null);
                            serviceDescArray = collectServices(folder, services, requestURL, serviceDescArray);
                        }
                    }
                } else {
                    if( securityCredential != null) {
                        if(SiteManager.getInstance().getSecurityManager().isFederatedServer()) {
                            services = adminClient.getServicesInFederatedMode(folderName, Privilege.ACCESS ,envProperties);
                        }
                        else {
                            services = adminClient.getServices(folderName, securityCredential.getUsername(),splitRoles(securityCredential.getRoles()));
                        }
                    }
                    else {
                        services = adminClient.getServices(folderName, null, null);
                    }
                    // Passing null makes collectServices start a new array, so the one created at
                    // the top of the method is replaced.
                    serviceDescArray = collectServices(folderName, services, requestURL, null);
                }
            }
            
            IMessage respMsg = new Message();
            if(reqMsg.getNamespaceURI() != null) {
                respMsg.setNamespaceURI(reqMsg.getNamespaceURI());
            }
            // The reply carries the collected array as a single object parameter.
            respMsg.setName(threadStrings[11]);
            IXMLSerializeData xmls = respMsg.getParameters();
            xmls.addObject(threadStrings[13], serviceDescArray);
            
            return respMsg;
        }
        
        /**
         * Replies with services across folders in one message. With a root folder set, only that
         * folder's services are returned, unprefixed, in a new array; otherwise root services come
         * first, followed by every listed folder's services prefixed with the folder name.
         */
        private IMessage buildServicesInFoldersMessage(IMessage reqMsg, String requestURL, String rootFolder,
                                                       SecurityCredential securityCredential, Map<String, String> envProperties) throws Exception {
            String logMessage = threadStrings[25];
            logger.debug(logMessage);
            //create the proxy class object to contain the response
            IServiceDescriptionArray serviceDescArray = new IServiceDescriptionArrayProxy(threadStrings[27], threadStrings[28], null);
            IMessage respMsg = new Message();
            if(reqMsg.getNamespaceURI() != null) {
                respMsg.setNamespaceURI(reqMsg.getNamespaceURI());
            }
            Service[] services = null;
            if( !isNullOrEmpty(rootFolder) ) {
                if ( securityCredential != null) {
                    if(SiteManager.getInstance().getSecurityManager().isFederatedServer()) {
                        services = adminClient.getServicesInFederatedMode(rootFolder, Privilege.ACCESS ,envProperties);
                    }
                    else {
                        services = adminClient.getServices(rootFolder, securityCredential.getUsername(),splitRoles(securityCredential.getRoles()));
                    }
                }
                else {
                    services = adminClient.getServices(rootFolder, null, null);
                }
                // The root-folder case returns here and never reaches the folder loops below.
                serviceDescArray = collectServices(null, services, requestURL, null);
                respMsg.setName(threadStrings[29]);
                respMsg.getParameters().addObject(threadStrings[26], serviceDescArray);
                return respMsg;
            }
            else {
                if( securityCredential != null) {
                    if(SiteManager.getInstance().getSecurityManager().isFederatedServer()) {
                        services = adminClient.getServicesInFederatedMode("", Privilege.ACCESS ,envProperties);
                    }
                    else {
                        services = adminClient.getServices("", securityCredential.getUsername(),splitRoles(securityCredential.getRoles()));
                    }
                }
                else {
                    services = adminClient.getServices("", null, null);
                }
                serviceDescArray = collectServices(null, services, requestURL, serviceDescArray);
            }
            // A credential lists folders for its user name and roles; anonymous requests list them
            // with null user and roles and always fetch services in non-federated mode.
            if( securityCredential != null) {
                List<String> roles = splitRoles(securityCredential.getRoles());
                String[] folderNames = adminClient.getFolderNames(securityCredential.getUsername(),roles);
                for(String folder : folderNames) {
                    if(SiteManager.getInstance().getSecurityManager().isFederatedServer()) {
                        services = adminClient.getServicesInFederatedMode(folder, Privilege.ACCESS ,envProperties);
                    }
                    else {
                        services = adminClient.getServices(folder, securityCredential.getUsername(),roles);
                    }
                    serviceDescArray = collectServices(folder, services, requestURL, serviceDescArray);
                }
                respMsg.setName(threadStrings[29]);
                respMsg.getParameters().addObject(threadStrings[26], serviceDescArray);
                return respMsg;
            } else {
                String[] folderNames = adminClient.getFolderNames(null,null);
                for(String folder : folderNames) {
                    services = adminClient.getServices(folder, null, null);
                    serviceDescArray = collectServices(folder, services, requestURL, serviceDescArray);
                }
                respMsg.setName(threadStrings[29]);
                respMsg.getParameters().addObject(threadStrings[26], serviceDescArray);
                return respMsg;
            }
        }
        
        /**
         * Appends one description per started, non-deprecated service, plus one per enabled
         * extension of it, to the given array, creating the array when null, and returns it so
         * callers can chain the call across folders.
         */
        private IServiceDescriptionArray collectServices(String folderName, Service[] services, String requestURL, IServiceDescriptionArray serviceDescArray) throws Exception {
            if(serviceDescArray == null)
                serviceDescArray = new IServiceDescriptionArrayProxy(threadStrings[31], threadStrings[32], null);
            //iterate through services and create a SOAP representation for each
            //for each service, get list of extensions and create mock services for each extension
            if(services != null) {
                for(Service service : services) {
                    // Services that are not in the STARTED configured state, or are deprecated,
                    // are skipped along with their extensions.
                    if(service.getConfiguredState() != com.esri.arcgis.discovery.admin.State.STARTED
                       || service.isDeprecated())
                        continue;
                    //create the SOAP proxy object for the service
                    IServiceDescription3 soapService = new IServiceDescription3Proxy(threadStrings[34], threadStrings[30], null);
                    // The name is set only when the service has one, prefixed by the folder when
                    // the folder is non-empty.
                    if(service.getName() != null) {
                        String serviceName = service.getName();
                        if (!isNullOrEmpty(folderName)) {
                            serviceName = folderName + "" + serviceName;
                        }
                        soapService.setName(serviceName);
                    }
                    if(service.getType() != null) {
                        soapService.setType(service.getType().toString());
                    }
                    if(service.getDescription() != null) {
                        soapService.setDescription(service.getDescription());
                    }
                    if(service.getCapabilities() != null) {
                        soapService.setCapabilities(service.getCapabilities());
                    }
                    
                    // The URL is built as request URL, then folder when non-empty, then service
                    // name and type; extension URLs extend this same string.
                    String url = requestURL + "";
                    
                    if (!isNullOrEmpty(folderName)) {
                        url += folderName + "";
                    }
                    url += service.getName() + "" + service.getType();
                    
                    soapService.setURL(url);
                    
                    serviceDescArray.add(soapService);
                    //create the SOAP proxy object for each extension found
                    Map extensions = service.getAllExtensions();
                    // Keys of the extension map are extension types. Each enabled extension
                    // becomes its own entry, typed by its key, with the service type as parent and
                    // the extension's capabilities in place of the service's.
                    for(Object o : extensions.keySet()) {
                        String type = (String)o;
                        Extension extension = (Extension)extensions.get(type);
                        //only handle extensions that are enabled
                        if(extension.isEnabled()) {
                            IServiceDescription3 extensionService =
                                    new IServiceDescription3Proxy(threadStrings[33], threadStrings[35], null);
                            
                            if(service.getName() != null) {
                                String serviceName = service.getName();
                                if (!isNullOrEmpty(folderName)) {
                                    serviceName = folderName + "" + serviceName;
                                }
                                extensionService.setName(serviceName);
                            }
                            extensionService.setType(type);
                            extensionService.setParentType(service.getType());
                            if(service.getDescription() != null)
                                extensionService.setDescription(service.getDescription());
                            if(extension.getCapabilities() != null)
                                extensionService.setCapabilities(extension.getCapabilities());
                            // The extension's URL is the service URL followed by the extension
                            // type.
                            String extensionUrl = url + "" + type;
                            
                            extensionService.setURL(extensionUrl);
                            
                            serviceDescArray.add(extensionService);
                        }
                    }
                }
            }
            
            return serviceDescArray;
        }
        
        /*
         * Signals the thread to stop
         */
        public void stopThread() {
            // Set before the interrupt, so the loop condition is already false when the worker
            // wakes.
            stopRequested = true;
            
            //interrupt the take() method from inQueue so it can do a sanity check
            interrupt();
            logger.debug(threadStrings[24]);
        }
        
        public void setLogger(Logger log) {
            // Called by init before the thread starts, so the worker logs through the catalog's
            // logger.
            logger = log;
        }
        
        /*
         * Returns true if the given string is null or empty, otherwise false.
         */
        private boolean isNullOrEmpty(String str) {
            if(str == null || str.equals("") ) {
                return true;
            }else if(str.equals("")) {
                return true;
            }
            return false;
        }
        
        /*
         * Adds the given <code>Response</code> to the FIFO outQueue.
         */
        private void sendResponse(Response response) {
            try {
                // The queue is unbounded, so put only fails on interruption; the response is then
                // dropped and only an info line is logged.
                outQueue.put(response);
            } catch (InterruptedException e) {
                //being shut down
                logger.log(Level.INFO, CatalogLogCode.SHUTTING_DOWN);
            }
        }
        
        /*
         * Tries to dequeue (remove) a <code>Request</code> from the blocking inQueue.
         */
        private Request takeRequest()  {
            try {
                // A null returned on interruption is treated by run as the signal to stop.
                return inQueue.take();
            } catch (InterruptedException e) {
                //being shut down
                logger.log(Level.INFO, CatalogLogCode.SHUTTING_DOWN);
                return null;
            }
        }
        
        /*
         * Parses the given roles and returns them as a <code>List</code>.
         */
        private List<String> splitRoles(String roles) {
            // A null roles string gives an empty list rather than null, so callers can pass the
            // result straight to the admin client.
            List<String> retList = new ArrayList<String>();
            if(roles == null)
                return retList;
            
            String[] roleArray = roles.split("");
            for(String role : roleArray) {
                // Empty pieces are dropped and the remaining ones are trimmed.
                if(!role.equals(""))
                    retList.add(role.trim());
            }
            return retList;
        }
    }
}
