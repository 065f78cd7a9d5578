/*
 * Runs a Spark master and a Spark worker on the local machine as a compute platform service.
 * start() checks which of the two processes it finds running and launches the missing ones on
 * background threads through one shell script, passing environment entries and paths set once when
 * the class loads. A process counts as present when a Java command-line search for its marker
 * string returns a first PID that is alive, and status() reports STARTED only when both are
 * present. stop() kills each process and removes its pid file, while start() writes the pid files
 * after launching. Worker core and memory limits come from site system properties given as
 * percentages, and the master's host is recorded in a cluster configuration held in the site
 * config store.
 */
package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ResourceUtilizationUtil;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.portal.util.ProcessUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Compute platform service that runs a Spark master and a Spark worker on this machine.
 */
public class Spark implements PlatformService {
    /**
     * One static logger shared by every instance, both starter threads and the static helpers.
     */
    static Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), 
                                                        PathFinder.getEtcDir(false),PathFinder.getDefaultStatsDir() );
    public final static String NAME = "";
    /**
     * Passed as the master's listen port at launch and appended to every host in the cluster URL
     * built by createClusterURL.
     */
    public final static int SPARK_MASTER_PORT = 7077;
    public final static int SPARK_MASTER_WEB_UI_HTTP_PORT = 8080;
    public final static int SPARK_MASTER_WEB_UI_HTTPS_PORT = 8480;
    public static final String PROP_SSL="ssl";
    public static final String PROP_MASTER="";
    public static final String PROP_WORKER="";
    public static final String PROP_CLUSTER_URL="";
    
    public static final String PROP_ENABLE_WEB_UI="";
    public static final String PROP_PRESERVE_SPARK_CONF="";
    public static final String PROP_SECRET_KEY="";
    public static final String PROP_VERSION="";
    public static final String PROP_CORES="";
    public static final String PROP_MEMORY="";
    public static final String PROP_SCRATCH_SPACE="";
    public static final String PROP_MINUTES_B4_RESTART="";
    public static final String VERSION="";
    public static final String MASTER="";
    public static final String WORKER="";
    
    public final static int DEFAULT_SLEEP_TIME=4;
    /**
     * Set only by initialize, and every config-reading method dereferences it, so initialize must
     * run before getId, getProvider, start or toJSON, or those calls throw NullPointerException.
     */
    private JSONObject config; //the configuration properties of the service.
    /**
     * Pause after launching each starter thread before its success flag is read. The threads are
     * not joined, so the flag only reflects whether the thread had finished by the end of this
     * pause.
     */
    private final static int STARTUP_WAIT_MILLIS = 2000;
    /**
     * All Spark paths are resolved once, at class load, under the runtime directory, and are made
     * absolute.
     */
    private final static String runtimeDir = PathFinder.getRuntimeDir(false);
    private final static String sparkBinPath = Paths.get(runtimeDir, StringHolder.decode(""), StringHolder.decode("")).toAbsolutePath().toString();
    private final static String sparkConfPath = Paths.get(runtimeDir, StringHolder.decode("")).toAbsolutePath().toString();
    private final static String sparkWorkPath = Paths.get(runtimeDir, StringHolder.decode("")).toAbsolutePath().toString();
    /**
     * Built in the static block from the bin path plus an OS-specific script name, and left null
     * if building it throws.
     */
    private static String sparkScriptPath;
    /**
     * Static map shared by all instances and by both starter threads, which each add a secret
     * entry before launching. It is passed to every process builder, so launched scripts see
     * everything put into it so far.
     */
    static Map<String, String> environment;
    private ProcessBuilder spareProcessBuilder;
    /**
     * Static, so it serializes start() across all instances. stop() and status() do not take it.
     */
    private static ReentrantLock lock;
    
    static {
        // Seeded with the conf and work directories, so every script launched with this map gets
        // both paths.
        environment = new HashMap<String, String>();
        environment.put(StringHolder.decode(""), sparkConfPath);
        environment.put(StringHolder.decode(""), sparkWorkPath);
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(sparkBinPath);
            sb.append(File.separator);
            // The script file name depends on the operating system, and both are appended after
            // the bin path and a separator.
            if (OSUtil.isWindows()){
                sb.append(StringHolder.decode(""));
             }else{
                sb.append(StringHolder.decode(""));
            }
            sparkScriptPath = sb.toString();
        } catch (Exception e) {
            // Failure is only logged, so class loading goes on with sparkScriptPath still null.
            logger.debug(StringHolder.decode("")+AGSIPUtil.getFQLocalHost());
            logger.debug(e);
        }
    
        lock = new ReentrantLock();
    }
    
    /**
     * Protected, so instances are created from this package or subclasses, and initialize supplies
     * their state.
     */
    protected Spark() {
    }

    @Override
    public void initialize(JSONObject config) {
        this.config = config;
    }

    @Override
    public String getId() {
        return config.getString(StringHolder.strings[68]);
    }

    @Override
    public String getProvider() {
        return config.getString(StringHolder.strings[0]);
    }

    @Override
    public PlatformServiceType getType() {
        return PlatformServiceType.COMPUTE_PLATFORM;
    }

    @Override
    public boolean supportsStart() {
        return true;
    }

    @Override
    public boolean supportsStop() {
        return true;
    }
    
    /**
     * Reads the encrypted value from a nested object in config and returns the text produced by
     * Cryptographer.decryptWithPrefix. Both starter threads put this value into the shared
     * environment.
     */
    private String getSecretKey(){
        String encryptedSparkClusterPass = config.getJSONObject(StringHolder.strings[51])
                                             .getString(StringHolder.strings[50]);
        
        String sparkClusterPass = new Cryptographer().decryptWithPrefix(encryptedSparkClusterPass);
        return sparkClusterPass;
    }
    
    /**
     * Reads a boolean flag from a nested config object. MasterStarter passes it to SparkConfig
     * when it sets up the master.
     */
    private boolean isSslEnabled(){
        JSONObject cbMgrProps = config.getJSONObject(StringHolder.strings[60]);
        boolean sslEnabled = cbMgrProps.optBoolean(StringHolder.strings[59]);
        return sslEnabled;
    }
    
    /**
     * Returns false at once when the services-manager object lacks the key. Otherwise the flag is
     * read from a different nested object, sparkProps, not from the one just checked.
     */
    private boolean isSparkConfPreserved(){
        JSONObject servicesMgrProps = config.getJSONObject(StringHolder.strings[55]);
        if(!servicesMgrProps.has(StringHolder.strings[53]))
            return false;
        JSONObject sparkProps = config.getJSONObject(StringHolder.strings[52]);
        boolean preserveConf = sparkProps.optBoolean(StringHolder.strings[54]);
        return preserveConf;
    }
    
    @Override
    public com.esri.arcgis.discovery.admin.State start() throws AdminException {
        try {
            lock.lock();
            if(status()== com.esri.arcgis.discovery.admin.State.STARTED){
                return com.esri.arcgis.discovery.admin.State.STARTED;
            }
            logger.debug(StringHolder.strings[33]+AGSIPUtil.getFQLocalHost());
            boolean startSuccess = false;
            
            MasterStarter masterStarter = new MasterStarter();
            double calcPctMem = 0.80;
            long totalsystemMemGBs = ResourceUtilizationUtil.getTotalMemory(ResourceUtilizationUtil.STORAGE_UNIT.GIGABYTE);
            // Floor of 80% of total gigabytes: 16 GB gives 12.8, which becomes 12.
            long workerMem = (long)Math.floor((double)totalsystemMemGBs * calcPctMem);
            int cores = ResourceUtilizationUtil.getNumberOfCores();
            WorkerStarter workerStarter = new WorkerStarter(workerMem, cores);
            // The master is started first when both are absent, because MasterStarter writes this
            // host into the cluster configuration that WorkerStarter then reads through
            // getMasterUrl.
            if(!isWorkerRunning() && !isMasterRunning()){
                //start the spark cluster components.
                masterStarter.start();
                Thread.sleep(STARTUP_WAIT_MILLIS);
                
                workerStarter.start();
                Thread.sleep(STARTUP_WAIT_MILLIS);
                
                startSuccess = masterStarter.isSuccess() && workerStarter.isSuccess();
            }else if (!isWorkerRunning()){
                workerStarter.start();
                Thread.sleep(STARTUP_WAIT_MILLIS);
                startSuccess = workerStarter.isSuccess();
            }else if (!isMasterRunning()){
                masterStarter.start();
                Thread.sleep(STARTUP_WAIT_MILLIS);
                startSuccess = masterStarter.isSuccess();
            }
            // STARTED only if every starter launched in the chosen branch set its flag within the
            // wait. If neither branch runs, startSuccess stays false.
            return startSuccess ? com.esri.arcgis.discovery.admin.State.STARTED : com.esri.arcgis.discovery.admin.State.STOPPED;
        } catch (Exception ex) {
            logger.debug(StringHolder.strings[38] + AGSIPUtil.getFQLocalHost());
            logger.debug(ex);
            // Any failure tears down whatever part started. If stop() itself throws
            // AdminException, that exception leaves start() instead of STOPPED.
            stop();
            return com.esri.arcgis.discovery.admin.State.STOPPED;
        }finally{
            lock.unlock();
            // Runs after unlocking, whatever the outcome. Each pid lookup uses its own search
            // string, and an empty result throws from get(0); that and any other failure is caught
            // and only logged.
            if(isMasterRunning()){
                try{
                    String pid = Integer.toString(ProcessUtil.getJAVAProcessPIDUsingCommandLine(StringHolder.strings[41]).get(0));
                    ProcessUtil.writePidFileForPlatformService(pid, StringHolder.strings[45], PathFinder.getPidsDir(false));
                }catch(Throwable t){
                    logger.debug(t);
                }
            }
            if(isWorkerRunning()){
                try{
                    String pid = Integer.toString(ProcessUtil.getJAVAProcessPIDUsingCommandLine(StringHolder.strings[21]).get(0));
                    ProcessUtil.writePidFileForPlatformService(pid, StringHolder.strings[39], PathFinder.getPidsDir(false));
                }catch(Throwable t){
                    logger.debug(t);
                }
                
            }
        }
    }

    @Override
    public com.esri.arcgis.discovery.admin.State stop() throws AdminException {
        // stop master and worker for spark
        logger.debug(StringHolder.strings[1] + AGSIPUtil.getFQLocalHost());
        // The master is stopped before the worker. If stopMaster throws, stopWorker is not reached
        // and the exception propagates.
        stopMaster();
        stopWorker();
        
        return com.esri.arcgis.discovery.admin.State.STOPPED;
    }

    @Override
    public com.esri.arcgis.discovery.admin.State status() throws AdminException {
        try{
            // Both processes must be alive. Neither check throws, because each catches its own
            // exceptions, so UNKNOWN only comes from something unexpected.
            if (isMasterRunning() && isWorkerRunning()){
                return com.esri.arcgis.discovery.admin.State.STARTED;
            }else{
                return com.esri.arcgis.discovery.admin.State.STOPPED;
            }
            
        } catch(Exception e){
            return com.esri.arcgis.discovery.admin.State.UNKNOWN;
        }
    }
    
    private boolean isMasterRunning(){
        boolean isRunning = false;
        try{
            // Only the first PID matching the search is checked. An empty list makes get(0) throw,
            // which is reported as not running.
            ArrayList<Integer> pids = ProcessUtil.getJAVAProcessPIDUsingCommandLine(StringHolder.strings[69]);
            int pid = pids.get(0);
            isRunning = ProcessUtil.isProcessAlive(pid);
        }catch(Exception ex){
            isRunning = false;
        }
        return isRunning;
        
    }
    
    private boolean isWorkerRunning(){
        boolean isRunning = false;
        try{
            ArrayList<Integer> pids = ProcessUtil.getJAVAProcessPIDUsingCommandLine(StringHolder.strings[70]);
            int pid = pids.get(0);
            isRunning = ProcessUtil.isProcessAlive(pid);
        }catch(Exception ex){
            isRunning = false;
        }
        return isRunning;
        
    }

    @Override
    public JSONObject toJSON(Object... filters) {
        // Filters are ignored and the config object itself is returned, so changes made by the
        // caller affect this service.
        return config;
    }

    /**
     * Sets up the master configuration, registers this host in the cluster URL, adds the secret to
     * the shared environment and runs the script with the host and port arguments. It waits for
     * the script to exit and logs its captured output.
     */
    private class MasterStarter extends Thread {
        /**
         * Volatile so the value written on the starter thread is visible to start(), which reads
         * it after sleeping.
         */
        private volatile boolean success = false;
        public  boolean isSuccess(){
            return success;
        }
        @Override
        public void run() {
            try {
                SparkConfig.configSparkMaster(isSslEnabled(), isSparkConfPreserved());
                updateClusterUrl(AGSIPUtil.getFQLocalHost());
                environment.put(StringHolder.masterStrings[0],getSecretKey());
                ProcessBuilder processBuilder = ProcessUtil.generateShellProcessBuilder(sparkBinPath,sparkScriptPath, 
                        new String[]{StringHolder.masterStrings[3], StringHolder.masterStrings[1], AGSIPUtil.getFQLocalHost(),StringHolder.masterStrings[2], Integer.toString(SPARK_MASTER_PORT)}, environment);
                logger.debug(processBuilder.command().toString());
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                ProcessUtil.waitForProcessExec(processBuilder, buffer);
                String stdOutput = new String(buffer.toByteArray());
                logger.debug(stdOutput);

                // Reached only when every step, including waiting for the script, finished without
                // an exception. Any exception leaves the flag false.
                success = true;
                return;
            } catch (Exception ex) {
                logger.debug(ex);
                }
            success = false;
        }
    }

    /**
     * Runs the script with the master URL read from the cluster configuration and with core and
     * memory limits from the static calculators. The values given to the constructor are stored
     * but not read by run().
     */
    private class WorkerStarter extends Thread {
        private volatile boolean success = false;
        private int cores;
        private long memory;
        public  boolean isSuccess(){
            return success;
        }
        WorkerStarter(long memory, int cores){
            this.memory = memory;
            this.cores = cores;
        }
        
        @Override
        public void run() {
            try {
                // Adds the secret under the worker key in the same shared map the master thread
                // uses, before the process builder copies the environment.
                environment.put(StringHolder.workerStrings[1],getSecretKey());
                ProcessBuilder processBuilder = ProcessUtil.generateShellProcessBuilder(sparkBinPath,sparkScriptPath, 
                        new String[]{StringHolder.workerStrings[3], getMasterUrl(), StringHolder.workerStrings[2], 
                    Integer.toString(calculateSparkMaxAllowedCores()), StringHolder.workerStrings[0], Integer.toString(calculateSparkMaxAllowedMemory())+""}, environment);
                logger.debug(processBuilder.command().toString());
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                ProcessUtil.waitForProcessExec(processBuilder, buffer);
                String stdOutput = new String(buffer.toByteArray());
                logger.debug(stdOutput);
                success = true;
                return;
            } catch (Exception ex) {
                logger.debug(ex);
                }
            success = false;
        }
    }
    
    /**
     * Percentage property times total gigabytes, divided by 100 in long arithmetic, so the result
     * is truncated before rounding. For example, 50 and 32 GB give 16, and a result of 0 or less
     * becomes 1 (1% of 32 GB gives 0, so 1).
     */
    public static int calculateSparkMaxAllowedMemory(){
        long totalSysMemory = ResourceUtilizationUtil.getTotalMemory(ResourceUtilizationUtil.STORAGE_UNIT.GIGABYTE);
        try{
            int memory = Math.round(SiteManager.getInstance().getSystemManager().getProperties().getInt(StringHolder.strings[49])
                    * totalSysMemory / 100L);
            if(memory>0){
                return memory;
            }else{
                return 1;
            }
        }catch(Exception ex){
            logger.debug(ex);
            return Math.round(80L * totalSysMemory / 100L);
        }
    }
    /**
     * Same scheme for cores. With 8 cores, 50% gives 4, a zero result becomes 1, and the 80%
     * fallback gives 640/100, which is 6.
     */
    public static int calculateSparkMaxAllowedCores(){
        long totalCores = ResourceUtilizationUtil.getNumberOfCores();
        try{
            int cores = Math.round(SiteManager.getInstance().getSystemManager().getProperties().getInt(StringHolder.strings[66])
                    * totalCores / 100L);
            if (cores>0){
                return cores;
            }
            else{
                return 1;
            }
        }catch(Exception ex){
            logger.debug(ex);
            return Math.round(80L * totalCores / 100L);
        }
    }
    
    private String getMasterUrl() throws AdminException{
        // The cluster service's id comes from this service's config, and the URL is read from that
        // service's stored JSON. An id missing from the store fails here, which makes
        // WorkerStarter report failure.
        String clusterPropId = config.getString(StringHolder.strings[57]);
        JSONObject props = SiteManager.getInstance().getConfigStore().getPlatformService(clusterPropId).toJSON();
        String masterUrl = props.getJSONObject(StringHolder.strings[58]).getString(StringHolder.strings[56]);
        return masterUrl;
    }
    /**
     * Skips the update when the stored URL already contains the host. This is a substring test, so
     * a host whose name is part of another entry also matches. Otherwise it builds a new URL from
     * all available machines, writes it into the props, recreates the service through the factory
     * and stores it.
     */
    private void updateClusterUrl(String masterHost) throws AdminException{
        String clusterPropId = config.getString(StringHolder.strings[63]);
        JSONObject props = SiteManager.getInstance().getConfigStore().getPlatformService(clusterPropId).toJSON();
        String currentClusterUrl = props.getJSONObject(StringHolder.strings[65]).getString(StringHolder.strings[61]);
        if (currentClusterUrl.contains(masterHost)) {
            return;//This server is already part of ClusterURL
        }
        String clusterUrl = createClusterURL();
        props.getJSONObject(StringHolder.strings[62]).put(StringHolder.strings[64], clusterUrl);
        PlatformService ps = PlatformServiceFactory.getInstance().create(props);
        
        SiteManager.getInstance().getConfigStore().putPlatformService(ps);
    }
    
    /**
     * Lists each available server machine as host:7077, with the prefix before the first entry,
     * and entries follow the key set's iteration order. When PlatformServicesManager.loopBreakFlag
     * is set, the loop breaks after the first machine, so only one entry is returned. With no
     * machines the result is empty.
     */
    public static String createClusterURL() throws AdminException {
        
        boolean loopBreakFlag = PlatformServicesManager.loopBreakFlag;
        
        Set<String> availableServerMachines = SiteManager.getInstance().getServerMachineManager().getAvailableServerMachines().keySet();
        
        StringBuffer sb = new StringBuffer();
        
        for (String machine : availableServerMachines) {
            if (sb.length() > 0) {
                sb.append("");
                if(loopBreakFlag)
                    sb.append(StringHolder.strings[67]);
            } else {
                // the first entry carries the URL prefix
                sb.append(StringHolder.strings[67]);
            }
            sb.append(machine);
            sb.append(':');
            sb.append(SPARK_MASTER_PORT);
            if(loopBreakFlag)
            	break;	
        }
        return sb.toString();
    }
    private void stopMaster() throws AdminException{
        Integer masterPid = null;
        try {
            String fullCmdSearchStr = StringHolder.strings[2];
            // Uses a different search string from isMasterRunning, and only the first match is
            // killed.
            ArrayList<Integer> pids = ProcessUtil.getJAVAProcessPIDUsingCommandLine(fullCmdSearchStr);
            int pid = pids.get(0);
            masterPid = pid;
            // A normal kill comes first. killProcess with the forced OS command is used only if
            // the master still shows as alive.
            ProcessUtil.kill(pid, null, PathFinder.getPathToPkillExe());
            if (isMasterRunning()){
                killProcess(pid, StringHolder.strings[4]);
            }
        } catch(IndexOutOfBoundsException e){
            // no master process was found
            return;
        } catch (Exception ex) {
            logger.debug(StringHolder.strings[5] + AGSIPUtil.getFQLocalHost());
            throw new AdminException(StringHolder.strings[3] + ex);
        }finally{
            // The pid file is deleted only if a PID was found and the master is no longer alive,
            // so a failed kill leaves the file in place.
            if(masterPid != null && !isMasterRunning()){
                File pidFile = ProcessUtil.getPidFile(masterPid.toString(), PathFinder.getPidsDir(false));
                if(pidFile.exists()){
                    FileUtil.deleteFiles(new String[]{pidFile.getAbsolutePath()});
                }
            }
        }
        
    }
    
    private void stopWorker() throws AdminException{
        Integer workerPid = null;
        try {
            String searchStr = StringHolder.strings[8];
            // Same flow as stopMaster: the first match is killed normally, then forcibly if still
            // alive. No match returns quietly, and any other error becomes an AdminException.
            ArrayList<Integer> pids = ProcessUtil.getJAVAProcessPIDUsingCommandLine(searchStr);
            int pid = pids.get(0);
            workerPid = pid;
            ProcessUtil.kill(pid, null, PathFinder.getPathToPkillExe());
            if (isWorkerRunning())
                killProcess(pid, StringHolder.strings[6]);
        } catch(IndexOutOfBoundsException e){
            // no worker process was found
            return;
        } catch (Exception ex) {
            logger.debug(StringHolder.strings[9] + AGSIPUtil.getFQLocalHost());
            throw new AdminException(StringHolder.strings[7] + ex);
        }finally{
            // Removes the worker's pid file only after a found worker is confirmed gone.
            if(workerPid != null && !isWorkerRunning()){
                File pidFile = ProcessUtil.getPidFile(workerPid.toString(), PathFinder.getPidsDir(false));
                if(pidFile.exists()){
                    FileUtil.deleteFiles(new String[]{pidFile.getAbsolutePath()});
                }
            }
        }
        
    }


 
    /**
     * Builds an OS-specific command from a prefix plus the PID and runs it, collecting standard
     * output. Every exception is logged and gives false rather than propagating.
     */
    protected static boolean killProcess(int processId, String nameOfProcess) {
        boolean loopBreakFlag = PlatformServicesManager.loopBreakFlag;
        String command = StringHolder.strings[12] + processId;

        boolean isWin = OSUtil.isWindows();
        if (!isWin) {
            command = StringHolder.strings[11] + processId;
        }

        try {
            Process p = Runtime.getRuntime().exec(command);
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            StringBuilder output = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                output.append(line);
		// With PlatformServicesManager.loopBreakFlag set, only the first output line is read.
		if (loopBreakFlag){
			break;
		}
            }
            String outputStr = output.toString().trim();
            p.waitFor();
            int exitValue = p.exitValue();
            p.destroy();
            // On Windows, only the marker text in the output means failure, and the exit code is
            // ignored. Elsewhere, success requires exit code 0.
            if (isWin && outputStr.contains(StringHolder.strings[17])) {
                logger.debug(StringHolder.strings[13] + nameOfProcess + StringHolder.strings[15] + AGSIPUtil.getFQLocalHost());
                logger.debug(outputStr);
                return false;
            } else if (isWin || exitValue == 0) {
                return true;
            } else {
                logger.debug(StringHolder.strings[10] + nameOfProcess + StringHolder.strings[16] + AGSIPUtil.getFQLocalHost());
                logger.debug(outputStr);
                return false;
            }
        } catch (Exception ex) {
            logger.debug(StringHolder.strings[18] + nameOfProcess + StringHolder.strings[14] + AGSIPUtil.getFQLocalHost());
            return false;
        }
    }
    /**
     * Holds the text values used above, restored at class load by XORing each character against a
     * repeating five-value key.
     */
    private static class StringHolder {
        private static final String[] strings;
        private static final String[] masterStrings;
        private static final String[] workerStrings;
        static {
            final String enc[] = new String[]{
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                ""
            };
            // Sized to the 71 entries of enc. Callers index it directly up to 70, so positions
            // must not shift, and a longer enc would overflow this array.
            strings = new String[71];
            int i = 0;
            // i and j advance together, so strings[n] is the restored form of enc[n].
            for (int j = 0; j < enc.length;) {
                strings[i++] = decode(enc[j++]);
            }
            // Four entries sharing one five-value key. MasterStarter reads indices 0 to 3.
            masterStrings = new String[]{
                unmask("".toCharArray(), 117, 67, 111, 110, 64),
                unmask("".toCharArray(), 117, 67, 111, 110, 64),
                unmask("".toCharArray(), 117, 67, 111, 110, 64),
                unmask("".toCharArray(), 117, 67, 111, 110, 64)
            };
            // Four entries sharing a second key. WorkerStarter reads indices 0 to 3.
            workerStrings = new String[]{
                unmask("".toCharArray(), 79, 61, 15, 74, 67),
                unmask("".toCharArray(), 79, 61, 15, 74, 67),
                unmask("".toCharArray(), 79, 61, 15, 74, 67),
                unmask("".toCharArray(), 79, 61, 15, 74, 67)
            };
        }

        /**
         * Applies the single-character step and then the common five-value mask with fixed key
         * values.
         */
        static String decode(String encoded) {
            return unmask(xorFirstChar(encoded), 'W', 'k', 'F', 'a', 28);
        }

        // single-character values carry an extra mask on their only character
        private static char[] xorFirstChar(String s) {
            char[] chars = s.toCharArray();
            // Values of any other length pass through unchanged to unmask.
            if (chars.length == 1) {
                chars[0] ^= 0x1c;
            }
            return chars;
        }

        /**
         * Character k is XORed with the key value at position k % 5. For example, k = 7 uses read2
         * and k = 5 wraps back to read0. The array is changed in place, and the result is
         * interned, so equal results share one String instance.
         */
        private static String unmask(char[] chars, int read0, int read1, int read2, int read3, int read4) {
            for (int k = 0; k < chars.length; k++) {
                int read;
                switch (k % 5) {
                case 0: 
                    read = read0;
                    break;

                case 1: 
                    read = read1;
                    break;

                case 2: 
                    read = read2;
                    break;

                case 3: 
                    read = read3;
                    break;

                default: 
                    read = read4;
                    break;
                }
                // XOR is its own inverse, so applying the same key to the output would give back
                // the input.
                chars[k] = (char) (chars[k] ^ read);
            }
            return new String(chars).intern();
        }
    }
}
