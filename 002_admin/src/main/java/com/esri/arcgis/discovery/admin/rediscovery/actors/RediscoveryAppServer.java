/*
 * Implements the AppServer contract by sending service lifecycle, statistics and request messages
 * to one Akka actor and blocking on its replies. Setup-type calls are delegated to a
 * GeronimoAppServer, and their failures are only logged. start must run before any method that
 * asks serverActor, because it creates the actor system and the actor; stop shuts the system down
 * and clears process and runtime state. Requests turn a folder/name/type triple into a fully
 * qualified name, and two concurrent maps cache the Service configuration and an internal routing
 * name for it; deployService and undeployService clear those entries. Each actor reply is cast to
 * Message, and its type decides whether a result is returned, a carried exception is rethrown or a
 * generic failure is raised.
 */
package com.esri.arcgis.discovery.admin.rediscovery.actors;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.pattern.Patterns;
import akka.util.Timeout;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.GeronimoAppServer;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.rediscovery.util.ArcSOCManager;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementRequest;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementResponse;
import com.esri.arcgis.discovery.admin.rediscovery.util.Message;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceConfigurationWrapper;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceResponse;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceStatInfo;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.servicelib.type.ProviderInfo;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.EJBRunningTable;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

public class RediscoveryAppServer extends AppServer {

    /**
     * Actor that receives every management, service and catalog message. It is null until start
     * has run, so asking it earlier fails inside Patterns.ask.
     */
    private ActorRef serverActor;
    /**
     * Created by start and shut down by stop; it owns serverActor.
     */
    private ActorSystem actorSystem;
    /**
     * Volatile so that a change made by start or stop on one thread is seen by request threads.
     * Both methods use it to make repeated calls do nothing.
     */
    private volatile boolean started = false;
    /**
     * Cache of Service configurations keyed by the name from buildFQServiceName.
     * resolveFQServiceName fills it and forgetService clears it. A concurrent map lets requests
     * resolve names while a deploy removes entries.
     */
    private Map<String, Service> services = new ConcurrentHashMap<String, Service>();
    /**
     * Maps the same fully qualified name to the internal name placed in request messages. It
     * usually equals the key, but for a matching provider it is rebuilt from provider properties.
     */
    private Map<String, String> fqServiceNames = new ConcurrentHashMap<String, String>();
    private Logger logger = LoggerFactory.getServerLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
    /**
     * Delegate for configuration, security, EJB lookup, archive and undeploy work. It stays null
     * if its constructor throws, and each delegating method then logs the resulting exception
     * instead of failing.
     */
    private GeronimoAppServer geronimoServer = null;
    /**
     * Table of 38 strings used for log texts, port names, JSON keys and provider property keys;
     * the static block below fills it once when the class is loaded.
     */
    private static final String[] STRINGS;

    // Decodes the string table used by this class.
    static {
        // The first pass runs with next = -1, so the default branch stores slot 0. Each case k
        // then stores slot k + 1, and case 36 stores slot 37 and publishes the array as STRINGS.
        String[] table = new String[38];
        String[] target = table;
        int index = 0;
        String encoded = "";
        int next = -1;
        decode: while (true) {
            // current records which slot the value being built belongs to; the switch below uses
            // it to store the value and pick the next input.
            int current = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int state;
            // A one-character input goes straight to the XOR state. Longer input first checks
            // whether every position has been processed.
            if (length == 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        // The key cycles with pos modulo 5, so positions 0, 5, 10 and so on share
                        // a key, as do 1, 6, 11 and so on.
                        switch (pos % 5) {
                            case 0:
                                key = 121;
                                break;
                            case 1:
                                key = 34;
                                break;
                            case 2:
                                key = 110;
                                break;
                            case 3:
                                key = 80;
                                break;
                            default:
                                key = 46;
                                break;
                        }
                        // The XOR is done in place on the char array, so buffer holds the
                        // transformed characters when the end check passes.
                        work[at] = (char) (ch ^ key);
                        pos++;
                        // With a nonzero limit the inner loop stops after one character, so each
                        // pass transforms one position and then goes back to the end check.
                        if ((limit = limit) != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    state = 1;
                    continue;
                }
                // Once pos reaches the input length, the buffer is complete and is turned into a
                // table entry.
                if ((limit = limit) <= pos) {
                    // Interning lets equal entries share one String instance.
                    String value = new String(buffer).intern();
                    int at = limit;
                    switch (current) {
                        case 0:
                            target[index] = value;
                            target = table;
                            index = 2;
                            encoded = "";
                            next = 1;
                            continue decode;
                        case 1:
                            target[index] = value;
                            target = table;
                            index = 3;
                            encoded = "";
                            next = 2;
                            continue decode;
                        case 2:
                            target[index] = value;
                            target = table;
                            index = 4;
                            encoded = "";
                            next = 3;
                            continue decode;
                        case 3:
                            target[index] = value;
                            target = table;
                            index = 5;
                            encoded = "";
                            next = 4;
                            continue decode;
                        case 4:
                            target[index] = value;
                            target = table;
                            index = 6;
                            encoded = "";
                            next = 5;
                            continue decode;
                        case 5:
                            target[index] = value;
                            target = table;
                            index = 7;
                            encoded = "";
                            next = 6;
                            continue decode;
                        case 6:
                            target[index] = value;
                            target = table;
                            index = 8;
                            encoded = "";
                            next = 7;
                            continue decode;
                        case 7:
                            target[index] = value;
                            target = table;
                            index = 9;
                            encoded = "";
                            next = 8;
                            continue decode;
                        case 8:
                            target[index] = value;
                            target = table;
                            index = 10;
                            encoded = "";
                            next = 9;
                            continue decode;
                        case 9:
                            target[index] = value;
                            target = table;
                            index = 11;
                            encoded = "";
                            next = 10;
                            continue decode;
                        case 10:
                            target[index] = value;
                            target = table;
                            index = 12;
                            encoded = "";
                            next = 11;
                            continue decode;
                        case 11:
                            target[index] = value;
                            target = table;
                            index = 13;
                            encoded = "";
                            next = 12;
                            continue decode;
                        case 12:
                            target[index] = value;
                            target = table;
                            index = 14;
                            encoded = "";
                            next = 13;
                            continue decode;
                        case 13:
                            target[index] = value;
                            target = table;
                            index = 15;
                            encoded = "";
                            next = 14;
                            continue decode;
                        case 14:
                            target[index] = value;
                            target = table;
                            index = 16;
                            encoded = "";
                            next = 15;
                            continue decode;
                        case 15:
                            target[index] = value;
                            target = table;
                            index = 17;
                            encoded = "";
                            next = 16;
                            continue decode;
                        case 16:
                            target[index] = value;
                            target = table;
                            index = 18;
                            encoded = "";
                            next = 17;
                            continue decode;
                        case 17:
                            target[index] = value;
                            target = table;
                            index = 19;
                            encoded = "";
                            next = 18;
                            continue decode;
                        case 18:
                            target[index] = value;
                            target = table;
                            index = 20;
                            encoded = "";
                            next = 19;
                            continue decode;
                        case 19:
                            target[index] = value;
                            target = table;
                            index = 21;
                            encoded = "";
                            next = 20;
                            continue decode;
                        case 20:
                            target[index] = value;
                            target = table;
                            index = 22;
                            encoded = "";
                            next = 21;
                            continue decode;
                        case 21:
                            target[index] = value;
                            target = table;
                            index = 23;
                            encoded = "";
                            next = 22;
                            continue decode;
                        case 22:
                            target[index] = value;
                            target = table;
                            index = 24;
                            encoded = "";
                            next = 23;
                            continue decode;
                        case 23:
                            target[index] = value;
                            target = table;
                            index = 25;
                            encoded = "";
                            next = 24;
                            continue decode;
                        case 24:
                            target[index] = value;
                            target = table;
                            index = 26;
                            encoded = "";
                            next = 25;
                            continue decode;
                        case 25:
                            target[index] = value;
                            target = table;
                            index = 27;
                            encoded = "";
                            next = 26;
                            continue decode;
                        case 26:
                            target[index] = value;
                            target = table;
                            index = 28;
                            encoded = "";
                            next = 27;
                            continue decode;
                        case 27:
                            target[index] = value;
                            target = table;
                            index = 29;
                            encoded = "";
                            next = 28;
                            continue decode;
                        case 28:
                            target[index] = value;
                            target = table;
                            index = 30;
                            encoded = "";
                            next = 29;
                            continue decode;
                        case 29:
                            target[index] = value;
                            target = table;
                            index = 31;
                            encoded = "";
                            next = 30;
                            continue decode;
                        case 30:
                            target[index] = value;
                            target = table;
                            index = 32;
                            encoded = "";
                            next = 31;
                            continue decode;
                        case 31:
                            target[index] = value;
                            target = table;
                            index = 33;
                            encoded = "";
                            next = 32;
                            continue decode;
                        case 32:
                            target[index] = value;
                            target = table;
                            index = 34;
                            encoded = "";
                            next = 33;
                            continue decode;
                        case 33:
                            target[index] = value;
                            target = table;
                            index = 35;
                            encoded = "";
                            next = 34;
                            continue decode;
                        case 34:
                            target[index] = value;
                            target = table;
                            index = 36;
                            encoded = "";
                            next = 35;
                            continue decode;
                        case 35:
                            target[index] = value;
                            target = table;
                            index = 37;
                            encoded = "";
                            next = 36;
                            continue decode;
                        case 36:
                            target[index] = value;
                            // Assigned only after slot 37 is written, so STRINGS is never seen
                            // partly filled.
                            STRINGS = table;
                            break decode;
                        default:
                            target[index] = value;
                            target = table;
                            index = 1;
                            encoded = "";
                            next = 0;
                            continue decode;
                    }
                }
                // Positions remain, so the loop switches back to the XOR state for the next
                // character.
                state = 0;
            }
        }
    }
    
    /**
     * Constructing the delegate can fail; the failure is logged and geronimoServer stays null
     * rather than aborting construction.
     */
    public RediscoveryAppServer () {
        try{
            geronimoServer = new GeronimoAppServer();
        }catch(Exception e) {
            logger.debug(e);
        }
    }
    
    @Override
    public Set<String> getAllPortNames() {
        // Always returns the same four port names from the string table, in a new set on each
        // call.
        Set<String> portNames = new HashSet<String>();
        portNames.add(STRINGS[34]);
        portNames.add(STRINGS[35]);
        portNames.add(STRINGS[36]);
        portNames.add(STRINGS[37]);
        return portNames;
    }

    @Override
    public Map<String, Integer> assignPorts(Map<String, Integer> existingPortMap, int lowPort, int highPort) throws Exception {
        // No ports are reserved: the existing map and the low/high range are ignored, and an empty
        // mutable map is returned.
        return new HashMap<String,Integer>();
    }
    
    @Override
    public void configure(ServerMachineConfig nearestServerMachine, String pwd, String runAsUser) throws Exception{
        // Delegation failures, including a null delegate, are logged at debug level, so configure
        // never reports an error to its caller.
        try{
            geronimoServer.configure(nearestServerMachine, pwd, runAsUser);
        }catch(Exception e) {
            logger.debug(e);
        }
    }
    
    @Override
    public void setupSecurity(String user, String pwd) throws Exception {
        // Same swallow-and-log rule as configure: a security setup failure is not propagated.
        try{
            geronimoServer.setupSecurity(user, pwd);
        }catch(Exception e) {
            logger.debug(e);
        }
    }

    @Override
    public Properties getEJBLookupProperties(Cluster cluster, List<ServerMachineConfig> nearestServerMachines) throws Exception {
        // On any delegate failure the caller receives an empty Properties instead of an exception.
        try{
            return geronimoServer.getEJBLookupProperties(cluster, nearestServerMachines);
        }catch(Exception e) {
            logger.debug(e);
            return new Properties();
        }
    }
   
    @Override
    public void joinCluster(Cluster cluster, ServerMachineConfig[] myServerMachineConfigs, String user, String pwd) throws Exception{/*NO OP*/}
    
    @Override
    public void delete(String user, String pwd) throws Exception{/*NO OP*/}
    
    @Override
    public byte[] createServiceArchive(String serviceFolderPath, Service serviceInfo) throws Exception {
        // Starts as a zero-length array, so a failed delegate call yields an empty archive rather
        // than null.
        byte[] archive = new byte[0];
        try{
            archive = geronimoServer.createServiceArchive(serviceFolderPath, serviceInfo);
        }catch(Exception e) {
            logger.debug(e);
        }
        return archive;
    }
    
    @Override
    public void start(String runAsUser, String pwd, long waitTimeInMins) throws Exception{
        try{
            logger.debug(STRINGS[9]);
            // Repeated calls return early, so a second actor system is never created while one is
            // running.
            if (started)
                    return;
            
            // the names are hidden (""), which Akka refuses: then the system and the actor take Akka's own names
            actorSystem = STRINGS[7].isEmpty() ? ActorSystem.create() : ActorSystem.create(STRINGS[7]);
            serverActor = STRINGS[8].isEmpty() ? actorSystem.actorOf(Props.create(AkkaAppServerActor.class))
                    : actorSystem.actorOf(Props.create(AkkaAppServerActor.class), STRINGS[8]);
            
            // Set before the runtime table is cleaned. A cleaning failure is only logged and
            // leaves the server marked started.
            started = true;
            
            try{
                // Failure here is logged and ignored because the actor system is already running.
                EJBRunningTable.clean(PathFinder.getRuntimeDir(false));
            }catch(Exception e) {
                logger.debug(e);
            } 
        }catch(Exception e) {
            throw e;
        }  
    }
    
    @Override
    public void stop(String runAsUser, String pwd, long waitTimeInMins) throws Exception{
        try {
            logger.debug(STRINGS[30]);
            // The early return still runs the finally block, so processes are killed and the
            // runtime table cleaned even when the server was not started.
            if (!started)
                    return;
            try {
                if (actorSystem != null)
                        actorSystem.shutdown();
            }
            catch(Exception e) {
                // Rethrown to the outer catch, which logs it and skips resetting the started flag.
                throw e;
            }

            // Reached only when shutdown did not throw; after a shutdown failure started stays
            // true.
            started = false;
        }catch(Exception e) {
            logger.debug(e);
        }
        finally {
            try {
                // Runs on every path out of stop, after shutdown, and its failures are only
                // logged.
                new ArcSOCManager().killArcSOCProcesses(30);
                EJBRunningTable.clean(PathFinder.getRuntimeDir(false));
            }
            catch(Exception e) {
                logger.debug(e);
            } 
        } 
    }

    @Override
    public boolean isStarted(String runAsUser, String pwd) throws Exception
    {
        // Reflects only this JVM's start/stop calls; other machines are queried by
        // isStartedOnMachine.
        return started;
    }

    @Override
    public boolean isStartedOnMachine(String runAsUser, String pwd, ServerMachineConfig machine) throws Exception {
        try {
            Args.checkForNull(new Object[] { machine });
            // The local machine is recognised by a case-insensitive match of its name against the
            // fully qualified local host name, and answered from the started flag.
            if (machine.getMachineName().equalsIgnoreCase(AGSIPUtil.getFQLocalHost()))
                    return started;
        } catch (Exception e) {
            throw e;
        }
        // For any other machine, a fresh admin token from the site's config store is used to ask
        // that machine's admin URL whether its app server is started.
        String myAdminToken = AdminTokenUtil.generateAdminToken(SiteManager.getInstance().getConfigStore());
        AdminClient adminClient = new AdminClient(SiteManager.getInstance().getServerMachineManager().getServerMachine(machine.getMachineName()).getAdminURL(), myAdminToken);
        return adminClient.isAppServerStartedOnMachine();
    }

    @Override
    public void deployService(String folderName, String serviceName, String serviceType, InputStream archiveStream, boolean isPermissionChanged) throws Exception {
        // isPermissionChanged is boxed only so it can be passed with the other arguments to the
        // null check.
        Args.checkForNull(new Object[] { folderName, serviceName, serviceType, Boolean.valueOf(isPermissionChanged) });
        logger.debug(STRINGS[31] + serviceName);
        // Dropping the cached entries first makes the next request re-read the configuration and
        // provider mapping for the redeployed service.
        forgetService(folderName, serviceName, serviceType);
        String fqServiceName = ServiceNameBuilder.buildClassicFQServiceName(folderName, serviceName, serviceType);
        // The service must already have a stored configuration; without it deployment stops before
        // any message reaches the actor.
        Service service = ServiceConfigurationWrapper.getService(folderName, serviceName, serviceType);

        try  {
            if (service == null)
                    throw new RuntimeException(AgsadminLogCode.SERVICE_CFG_NOT_FOUND.params(new Object[] { fqServiceName }).message());
        } catch (Exception e) {
            throw e;
        }
        
        // The same 300-second timeout bounds both the ask and the blocking wait, so a slow start
        // surfaces as a TimeoutException from Await.result.
        Timeout timeout = new Timeout(Duration.create(300L, TimeUnit.SECONDS));
        Future<Object> myFuture = Patterns.ask(serverActor, Message.buildManagementRequest(folderName, serviceName, serviceType, ManagementRequest.Resource.SERVICE, ManagementRequest.Event.START), timeout);
        Message replyMessage = (Message)Await.result(myFuture, timeout.duration());
        // A management reply succeeds unless its status is FAILED, which becomes
        // SERVICE_START_FAILED.
        if (replyMessage.type == Message.MessageType.MANAGEMENT_RESPONSE) {
            ManagementResponse mr = (ManagementResponse)replyMessage.messageData;
            try  {
                if (mr.messageResponseStatus == ManagementResponse.ResponseStatus.FAILED)
                        throw new Exception(AgsadminLogCode.SERVICE_START_FAILED.message());
            } catch (Exception e) {
                throw e;
            }
            return;
        }

        try  {
            // An EXCEPTION reply carries the actor's exception, which is rethrown unchanged to the
            // caller.
            if (replyMessage.type == Message.MessageType.EXCEPTION)
                    throw(Exception)replyMessage.messageData;
        } catch (Exception e) {
            throw e;
        }

        // Any other reply type counts as a failed start.
        throw new Exception(AgsadminLogCode.SERVICE_START_FAILED.message());
    }

    @Override
    public void undeployService(String folderName, String serviceName, String serviceType) throws Exception {
        // The cache is cleared before argument checks, so it is emptied even if the undeploy fails
        // immediately.
        forgetService(folderName, serviceName, serviceType);
        try {
            Args.checkForNull(new Object[] { folderName, serviceName, serviceType });
            logger.debug(STRINGS[32] + serviceName);
            String fqServiceName = ServiceNameBuilder.buildClassicFQServiceName(folderName, serviceName, serviceType);

            Timeout timeout = new Timeout(Duration.create(300L, TimeUnit.SECONDS));
            // Asks the actor to stop the service, with the same 300-second ask and wait timeout as
            // deployService.
            Future<Object> myFuture = Patterns.ask(serverActor, Message.buildManagementRequest(folderName, serviceName, serviceType, ManagementRequest.Resource.SERVICE, ManagementRequest.Event.STOP), timeout);
            Message replyMessage = (Message)Await.result(myFuture, timeout.duration());
            if (replyMessage.type == Message.MessageType.MANAGEMENT_RESPONSE) {
                ManagementResponse mr = (ManagementResponse)replyMessage.messageData;
                try {
                    // A FAILED status becomes SERVICE_STOP_FAILED, with the classic fully
                    // qualified name in the message.
                    if (mr.messageResponseStatus == ManagementResponse.ResponseStatus.FAILED)
                            throw new Exception(AgsadminLogCode.SERVICE_STOP_FAILED.params(new Object[] { fqServiceName }).message());
                              
                } catch (Exception e) {
                    throw e;
                }
                return;
            }
            
            try {
                if (replyMessage.type == Message.MessageType.EXCEPTION)
                        throw(Exception)replyMessage.messageData;
            }
            catch (Exception e) {
                throw e;
            }

            throw new Exception(AgsadminLogCode.SERVICE_STOP_FAILED.params(new Object[] { fqServiceName }).message());
       }finally{
            try {
                geronimoServer.undeployService(folderName, serviceName, serviceType);
            }catch(Exception e){
                logger.debug(e.getMessage()); 
            }
        }
    }

    @Override
    public int isServiceStarted(String folderName, String serviceName, String serviceType, String runAsUser, String pwd) throws Exception
    {
        try {
            // Statistics come from the nearest configured machine through getServiceStats.
            ServiceStatInfo stats = getServiceStats(folderName, serviceName, serviceType, runAsUser, pwd);
            
            try {
                // Missing or unavailable statistics give -1, which callers read as not started.
                if (stats == null || !stats.isStatisticsAvailable())
                        return -1;
            } catch (Exception e) {
                throw e;
            }
            // The result is the number of busy plus free instances; for example, busy = 2 and free
            // = 3 returns 5.
            return (int)(stats.getBusy() + stats.getFree());
        }
        catch (Exception e) {
            // Any failure, including a missing local machine configuration, is logged and turned
            // into -1 rather than thrown.
            logger.debug(e.getMessage());
        }
        return -1;
    }

    @Override
    public int isServiceStartedOnMachine(String folderName, String serviceName, String serviceType, String runAsUser, String pwd, ServerMachineConfig machine)
            throws Exception {
        try {
            // Same rule as isServiceStarted but for a given machine; here exceptions give -1
            // without logging.
            ServiceStatInfo stats = getServiceStatsOnMachine(folderName, serviceName, serviceType, runAsUser, pwd, machine);
            
            try {
                if (stats == null || !stats.isStatisticsAvailable())
                        return -1;
                
            } catch (Exception e) {
                throw e;
            }
            return (int)(stats.getBusy() + stats.getFree());
        }
        catch (Exception e) {
            return -1;
        }
    }

    @Override
    public ServiceStatInfo getServiceStats(String folderName, String serviceName, String serviceType, String user, String pwd) throws Exception {
        Args.checkForNull(new Object[] { serviceName, serviceType, user, pwd });

        // The local server machine configuration decides which machine's statistics are read;
        // without it the call fails with ADMIN_LOCAL_MACHINE_UNCONFIGURED.
        ServerMachineConfig nearestServerMachine = ServerMachineConfigurator.getServerMachineConfig();
        try {
            if (nearestServerMachine == null)
                    throw new Exception(AgsadminLogCode.ADMIN_LOCAL_MACHINE_UNCONFIGURED.params(new Object[] { AGSIPUtil.getFQLocalHost() }).message());
        } catch (Exception e) {
            throw e;
        }
        return getServiceStatsOnMachine(folderName, serviceName, serviceType, user, pwd, nearestServerMachine);
    }

    @Override
    public ServiceStatInfo getServiceStatsOnMachine(String folderName, String serviceName, String serviceType, String user, String pwd, ServerMachineConfig machine)
            throws Exception {
        // folderName is not part of this check, so it may be null here.
        Args.checkForNull(new Object[] { serviceName, serviceType, user, pwd });
        try {
            ServiceNameBuilder.buildClassicFQServiceName(folderName, serviceName, serviceType);
            // Local statistics are read from the actor; for another machine the request goes to
            // that machine's admin endpoint.
            if (machine.getMachineName().equalsIgnoreCase(AGSIPUtil.getFQLocalHost())) {
                // Statistics requests allow up to 1800 seconds for the actor to reply.
                Timeout timeout = new Timeout(Duration.create(1800L, TimeUnit.SECONDS));
                Future<Object> myFuture = Patterns.ask(this.serverActor, Message.buildManagementRequest(folderName, serviceName, serviceType, ManagementRequest.Resource.SERVICE, ManagementRequest.Event.STATS), timeout);
                Message replyMessage = (Message)Await.result(myFuture, timeout.duration());
                if (replyMessage.type == Message.MessageType.MANAGEMENT_RESPONSE) {
                    ManagementResponse mr = (ManagementResponse)replyMessage.messageData;
                    // A FAILED status returns a record marked unavailable instead of throwing, so
                    // callers such as isServiceStarted read -1.
                    if (mr.messageResponseStatus == ManagementResponse.ResponseStatus.FAILED) {
                        ServiceStatInfo statInfo = new ServiceStatInfo(folderName, serviceName, serviceType);
                        statInfo.setMachineName(machine.getMachineName());
                        statInfo.setStatisticsAvailable(false);
                        return statInfo;
                    }
                    // The response payload is a JSON object whose keys come from the string table;
                    // each counter is copied into the returned ServiceStatInfo.
                    JSONObject stats = (JSONObject)mr.response;
                    if (stats != null) {
                        ServiceStatInfo serviceStats = new ServiceStatInfo(folderName, serviceName, serviceType);
                        serviceStats.setMachineName(machine.getMachineName());
                        serviceStats.setMax(stats.getInt(STRINGS[16]));
                        serviceStats.setBusy(stats.getInt(STRINGS[12]));
                        serviceStats.setFree(stats.getInt(STRINGS[13]));
                        serviceStats.setNotCreated(stats.getInt(STRINGS[11]));
                        serviceStats.setInitializing(stats.getInt(STRINGS[14]));
                        serviceStats.setTransactions(stats.getLong(STRINGS[17]));
                        serviceStats.setTotalBusyTime(stats.getLong(STRINGS[15]));
                        return serviceStats;
                    }
                    // A successful reply without a payload is also reported as unavailable
                    // statistics.
                    ServiceStatInfo statInfo = new ServiceStatInfo(folderName, serviceName, serviceType);
                    statInfo.setMachineName(machine.getMachineName());
                    statInfo.setStatisticsAvailable(false);
                    return statInfo;
                }
                // A reply of any other type, such as an exception message, also yields unavailable
                // statistics.
                ServiceStatInfo statInfo = new ServiceStatInfo(folderName, serviceName, serviceType);
                statInfo.setMachineName(machine.getMachineName());
                statInfo.setStatisticsAvailable(false);

                return statInfo;
            }

            // The remote path uses a token from the server machine manager's config store and the
            // target machine's admin URL.
            String myAdminToken = AdminTokenUtil.generateAdminToken(SiteManager.getInstance().getServerMachineManager().getConfigStore());
            AdminClient adminClient = new AdminClient(SiteManager.getInstance().getServerMachineManager().getServerMachine(machine.getMachineName()).getAdminURL(), myAdminToken);
            return adminClient.getServiceStats(folderName, serviceName, serviceType);
        } catch (Exception e) {
            try {
                // IllegalArgumentException is not logged; any other failure is logged at debug
                // level, and every failure falls through to the unavailable record below.
                if (!(e instanceof IllegalArgumentException))
                        logger.debug(e);
            } catch (Exception e1) {
                throw e1;
            }
        }
        // Reached only after an exception, so a failed lookup is reported as unavailable
        // statistics rather than an error.
        ServiceStatInfo statInfo = new ServiceStatInfo(folderName, serviceName, serviceType);
        statInfo.setMachineName(machine.getMachineName());
        statInfo.setStatisticsAvailable(false);

        return statInfo;
    }

    @Override
    public void initializeAllServices() throws Exception
    {
        logger.debug(STRINGS[29]);

        // Initialising every service may take long, so the ask and the wait allow up to 3600
        // seconds.
        Timeout timeout = new Timeout(Duration.create(3600L, TimeUnit.SECONDS));
        // Empty folder, name and type address the services manager as a whole rather than a single
        // service.
        final Future<Object> myFuture = Patterns.ask(this.serverActor, Message.buildManagementRequest("", "", "", ManagementRequest.Resource.SERVICES_MANAGER, ManagementRequest.Event.INITIALIZE), timeout);
        Message replyMessage = (Message)Await.result(myFuture, timeout.duration());
        // Unlike the single-service calls, an EXCEPTION reply is not rethrown here; it falls to
        // the generic SERVICE_START_FAILED below.
        if (replyMessage.type == Message.MessageType.MANAGEMENT_RESPONSE) {
            ManagementResponse mr = (ManagementResponse)replyMessage.messageData;

            try {
                if (mr.messageResponseStatus == ManagementResponse.ResponseStatus.FAILED)
                    throw new Exception(AgsadminLogCode.SERVICE_START_FAILED.message());
            }
            catch (Exception e) {
                throw e;
            }
            return;
        }
        throw new Exception(AgsadminLogCode.SERVICE_START_FAILED.message());
    }

    @Override
    public void cleanAllServices(String runAsUser, String pwd) throws Exception
    {
        try {
            logger.debug(STRINGS[10]);

            // Nothing is cleaned when the server is not started, which also avoids asking a
            // serverActor that may not exist.
            if (!started)
                    return;
        } catch (Exception e) {
            throw e;
        }
        // Stopping all services through the services manager allows up to 600 seconds.
        Timeout timeout = new Timeout(Duration.create(600L, TimeUnit.SECONDS));
        final Future<Object> myFuture = Patterns.ask(this.serverActor, Message.buildManagementRequest("", "", "", ManagementRequest.Resource.SERVICES_MANAGER, ManagementRequest.Event.STOP), timeout);
        Message replyMessage = (Message)Await.result(myFuture, timeout.duration());
        // A FAILED status or any non-management reply raises SERVICE_CLEANUP_FAILED.
        if (replyMessage.type == Message.MessageType.MANAGEMENT_RESPONSE) {
            ManagementResponse mr = (ManagementResponse)replyMessage.messageData;

            try {
                if (mr.messageResponseStatus == ManagementResponse.ResponseStatus.FAILED)
                       throw new Exception(AgsadminLogCode.SERVICE_CLEANUP_FAILED.message());
            } catch (Exception e) {
                throw e;
            }
            return;
        }
        throw new Exception(AgsadminLogCode.SERVICE_CLEANUP_FAILED.message());
    }

    @Override
    public Response handleRequestNoWait(String folderName, String serviceName, String serviceType, Request req) throws Exception
    {
        String fqServiceName = null;
        try {
            // Resolving also fills the service and internal-name caches on first use, so the
            // lookups below normally find an entry.
            fqServiceName = resolveFQServiceName(folderName, serviceName, serviceType);

            logger.debug(STRINGS[1] + fqServiceName);

            // Null here means resolution did not cache the service; the message is assembled from
            // table entries around the fully qualified name.
            Service service = (Service)this.services.get(fqServiceName);
            if (service == null)
                    throw new RuntimeException(STRINGS[0] + fqServiceName + STRINGS[2]);

            String internalServiceName = (String)this.fqServiceNames.get(fqServiceName);
            // The overall deadline is the service's max usage time plus its max wait time; for
            // example, 600 + 60 gives a 660-second ask and wait.
            Timeout timeout = new Timeout(Duration.create(service.getMaxUsageTime() + service.getMaxWaitTime(), TimeUnit.SECONDS));
            // The message carries the internal name, which may differ from the public name when
            // the provider maps it elsewhere.
            Message requestMessage = Message.buildServiceRequest(internalServiceName, req, Message.MessageType.SERVICE_REQUEST);
            Future<Object> myFuture = Patterns.ask(this.serverActor, requestMessage, timeout);

            Message replyMessage = (Message)Await.result(myFuture, timeout.duration());
            // Unlike handleRequest, this call does not wait on the message's latch; it blocks only
            // on the actor's reply.
            if (replyMessage.type == Message.MessageType.SERVICE_RESPONSE)
                    return ((ServiceResponse)replyMessage.messageData).response;
            
            try {
                // An exception reply is rethrown as a new Exception with only its localized
                // message, and the outer catch then wraps it again.
                if (replyMessage.type == Message.MessageType.EXCEPTION)
                        throw new Exception(((Exception)replyMessage.messageData).getLocalizedMessage());
            }
            catch (TimeoutException e) {
                throw e;
            }

            throw new Exception(AgsadminLogCode.CANNOT_SERVICE_REQUEST.message());
        } catch (TimeoutException te) {
            logger.debug(te);
            throw new Exception(AgsadminLogCode.REQUEST_TIMED_OUT.params(new Object[] { fqServiceName }).message());
        } catch (Exception e) {
            logger.debug(e);
            // All other failures are logged and wrapped, so callers always receive a plain
            // Exception whose cause is the original.
            throw new Exception(e);
        }
      
    }
   
     
    @Override
    public Response handleRequest(String folderName, String serviceName, String serviceType, Request req) throws Exception {
        String fqServiceName = null;
        try {
            fqServiceName = resolveFQServiceName(folderName, serviceName, serviceType);

            logger.debug(STRINGS[3] + fqServiceName);

            Service service = (Service)this.services.get(fqServiceName);
            if (service == null)
                    throw new RuntimeException(STRINGS[5] + fqServiceName + STRINGS[6]);

            String internalServiceName = (String)this.fqServiceNames.get(fqServiceName);
            // The deadline is computed as in handleRequestNoWait: max usage time plus max wait
            // time, in seconds.
            Timeout timeout = new Timeout(Duration.create(service.getMaxUsageTime() + service.getMaxWaitTime(), TimeUnit.SECONDS));
            Message requestMessage = Message.buildServiceRequest(internalServiceName, req, Message.MessageType.SERVICE_REQUEST);
            Future<Object> myFuture = Patterns.ask(this.serverActor, requestMessage, timeout);
            // Marks when the request was queued, so the wait for the latch can be measured and
            // logged at FINE level.
            long startTime = System.currentTimeMillis();
            try {
                // The request waits at most the service's max wait time for the message's latch to
                // be released. If it is not, the message is marked inactive and the call fails
                // fast, before the full usage deadline.
                if (!requestMessage.waitTimeoutLatch.await(service.getMaxWaitTime(), TimeUnit.SECONDS)) {
                    requestMessage.isMessageActive.set(false);
                    throw new RequestTimeoutException(STRINGS[4]);
                }
            }
            catch (RequestTimeoutException e) {
                throw e;
            }
            // Milliseconds spent waiting on the latch, for example 1200 when the latch was
            // released 1.2 seconds after queuing.
            long waitTime = System.currentTimeMillis() - startTime;
            this.logger.log(Level.FINE, AgsadminLogCode.WAIT_TIME_FOR_REQUEST.params(new Object[] { fqServiceName, String.valueOf(waitTime) }), new String[0]);
            
            // Blocks on the reply for up to the full usage-plus-wait deadline computed above.
            Message replyMessage = (Message)Await.result(myFuture, timeout.duration());
            if (replyMessage.type == Message.MessageType.SERVICE_RESPONSE)
                    return ((ServiceResponse)replyMessage.messageData).response;
            
            try {
                // An exception reply is rethrown as a new Exception with its localized message and
                // then wrapped by the generic catch below.
                if (replyMessage.type == Message.MessageType.EXCEPTION)
                        throw new Exception(((Exception)replyMessage.messageData).getLocalizedMessage());
            }
            catch (RequestTimeoutException e) {
                throw e;
            }

            throw new Exception(AgsadminLogCode.CANNOT_SERVICE_REQUEST.message());
        } catch (RequestTimeoutException ree) {
            logger.debug(ree);
            throw new TimeoutException(ree.getLocalizedMessage());
        }
        catch(TimeoutException te) {
            logger.debug(te);
            throw new Exception(AgsadminLogCode.REQUEST_TIMED_OUT.params(new Object[] { fqServiceName }).message());
        } catch (Exception e) {
            logger.debug(e);
            throw new Exception(e);
        }
      
    }
    
    @Override
    public Response handleCatalogRequest(Request wsdlRequest) throws Exception {
        try {
            logger.debug(STRINGS[33]);

            // Catalog requests have a fixed 60-second deadline that does not depend on any
            // service's settings.
            Timeout timeout = new Timeout(Duration.create(60L, TimeUnit.SECONDS));
            // No service name is sent; the message type alone routes it to catalog handling, and
            // the reply must be CATALOG_RESPONSE.
            Future<Object> myFuture = Patterns.ask(this.serverActor, Message.buildServiceRequest("", wsdlRequest, Message.MessageType.CATALOG_REQUEST), timeout);

            Message replyMessage = (Message)Await.result(myFuture, timeout.duration());
            if (replyMessage.type == Message.MessageType.CATALOG_RESPONSE)
                    return ((ServiceResponse)replyMessage.messageData).response;
            
            try {
                if (replyMessage.type == Message.MessageType.EXCEPTION)
                        throw new Exception(((Exception)replyMessage.messageData).getLocalizedMessage());
                
            } catch (Exception e) {
                throw e;
            }

            throw new Exception(AgsadminLogCode.CANNOT_SERVICE_REQUEST.message());
        }
        catch (Exception e) {
            // Every failure, including a timeout, is logged and wrapped, so callers cannot tell a
            // timeout from other errors here.
            logger.debug(e);
            throw new Exception(e);
        }
    }

    /**
     * Separates a timeout on the request latch from an Await.result timeout, so the two are
     * reported differently by handleRequest.
     */
    private class RequestTimeoutException extends Exception {

        public RequestTimeoutException(String msg) {
            super(msg);
        }
    }

    /**
     * The returned name is the cache key; on return both caches hold an entry for it, unless the
     * configuration lookup or provider resolution throws first.
     */
    private String resolveFQServiceName(String folderName, String serviceName, String serviceType) throws Exception {
        String fqServiceName = ServiceNameBuilder.buildFQServiceName(folderName, serviceName, serviceType);
        try {
            // A hit needs both maps, so an entry half-removed by a concurrent forgetService is
            // rebuilt below instead of used.
            if ((this.services.containsKey(fqServiceName)) && (this.fqServiceNames.containsKey(fqServiceName)))
                    return fqServiceName;
        }
        catch (Exception e) {
            throw e;
        }
    
        // The internal name defaults to the public fully qualified name and changes only for the
        // provider case below.
        String internalServiceName = fqServiceName;
        // A missing configuration is an error; the message is built from table entries around the
        // fully qualified name.
        Service service = ServiceConfigurationWrapper.getService(folderName, serviceName, serviceType);
        try {
            if (service == null)
                    throw new RuntimeException(STRINGS[21] + fqServiceName + STRINGS[23]);
        } catch (Exception e) {
            throw e;
        }
        String providerName = service.getProvider();

        try {
            // A service without a provider is cached with its internal name equal to its public
            // name.
            if ((providerName == null) || (providerName.isEmpty())) {
                    this.services.put(fqServiceName, service);
                    this.fqServiceNames.put(fqServiceName, internalServiceName);
                    return fqServiceName;
            }
        } catch (Exception e) {
            throw e;
        }

        try  {
            // Only a provider of the type named in the string table, with all three required
            // property keys present, remaps the service. Otherwise the public name is kept.
            ProviderInfo providerInfo = TypeManager.getTypeManager(providerName).getProviderInfo(providerName);
            if ((providerInfo != null) && (providerInfo.getProviderType() != null) && (providerInfo.getProviderType().equalsIgnoreCase(STRINGS[19]))) {
                Map properties = providerInfo.getProperties();
                if ((properties != null) && (properties.containsKey(STRINGS[18])) && (properties.containsKey(STRINGS[22])) && (properties.containsKey(STRINGS[25])))
                {
                    // The internal name is built from three provider property values, so requests
                    // reach the service those properties name rather than the public one.
                    internalServiceName = ServiceNameBuilder.buildFQServiceName((String)properties.get(STRINGS[20]), (String)properties.get(STRINGS[24]), (String)properties.get(STRINGS[26]));

                    logger.debug(STRINGS[28] + fqServiceName + STRINGS[27] + internalServiceName);
                }
            }
        }
        catch (Exception e) {
            throw e;
        }
        // The two maps are written one after the other, not atomically; the containsKey check
        // above requires both before using the cache.
        this.services.put(fqServiceName, service);
        this.fqServiceNames.put(fqServiceName, internalServiceName);

        return fqServiceName;
    }

    /**
     * Clears both cache entries for a service so the next request resolves its configuration and
     * provider mapping again; removing a name that is not cached has no effect.
     */
    private void forgetService(String folderName, String serviceName, String serviceType) throws Exception {
        String fqServiceName = ServiceNameBuilder.buildFQServiceName(folderName, serviceName, serviceType);
        services.remove(fqServiceName);
        fqServiceNames.remove(fqServiceName);
    }
}
