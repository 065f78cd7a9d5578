/*
 * Runs queued geoprocessing jobs for one service. The constructor stores the folder and service
 * names and starts a background thread that retries service setup until it succeeds. Setup reads
 * the service's job store property, sets up the helper for a cloud store or a directory registry,
 * then starts one scanner thread and up to maxInstancesPerNode executor threads. The scanner moves
 * pending jobs into the shared jobQueue while availableSlots is positive. Each executor takes a
 * job, holds a slot, checks the job's status, sends an execute request to the app server and
 * writes a failed status on error; shutdown sets stopped, which ends every loop.
 */
package com.esri.arcgis.discovery.admin.rediscovery.actors;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.RequestTarget;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.rediscovery.util.ExecuteJobRequest;
import com.esri.arcgis.discovery.admin.rediscovery.util.GPServerHelperWrapper;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.servicelib.AGSUsageTimeoutException;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.gp.CloudJobScanner;
import com.esri.arcgis.discovery.util.gp.DirJobScanner;
import com.esri.arcgis.discovery.util.gp.Job;
import com.esri.arcgis.discovery.util.gp.JobStoreUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class GPJobExecutorSingleton {
  private static final boolean debugEnabled = false;
  public static final long CAPACITY_CHECK_INTERVAL = 1000L;
  public static final String SUBMITTED_FOLDER = "";
  public static final String SERVICE_TYPE = "";
  private String folderName = null;
  private String serviceName = null;
  private String serviceType = null;
  private String serviceFQName = null;//based on folder/servicename used by executor and scanner
  private String serviceLookupName = null;//lookup name built from folder and service name
  private JSONObject cloudJobConfig = null;// The cloudjob config.
  private Logger logger = LoggerFactory.getServerLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
  private GPServerHelperWrapper helper = new GPServerHelperWrapper();
  private AdminClient adminClient = null;
  
 public static String executeJobSoapRequest = decode("", 77, 99, 75, 66, 116);
 
  public static String BEAN_NOT_FOUND_MSG = decode("", 77, 99, 75, 66, 116);
  
  public static String INVALID_RESPONSE_SERVER = decode("", 77, 99, 75, 66, 116);
  
  public static String UNKNOWN_CONTAINER_EXCEPTION = decode("", 77, 99, 75, 66, 116);
  public static String CONNECTION_RESET_MSG = decode("", 77, 99, 75, 66, 116);
  
  private ArrayList<ExecutorThread> executorThreads = new ArrayList<ExecutorThread>();
  private LinkedBlockingQueue<Job> jobQueue = new LinkedBlockingQueue<Job>();
  /**
   * Read by the initializer, scanner and executor threads and written by shutdown, so it is
   * volatile so that every thread sees the change.
   */
  private volatile boolean stopped = false;
  /**
   * Default used only until setup replaces it with the service's configured value; it sets both
   * the executor thread count and the starting slot count.
   */
  private int maxInstancesPerNode = 2;
  private String jobDirectory = null;
  private ScannerThread scannerThread = null;
  /**
   * Count of free executor slots. It stays zero until setup sets it to maxInstancesPerNode.
   * Executors decrement it while they hold a job and restore it afterwards, and the scanner reads
   * it and also passes it to the job scanner.
   */
  private AtomicInteger availableSlots = new AtomicInteger();
  private AtomicBoolean initialized = new AtomicBoolean(false);
  /**
   * Milliseconds the scanner sleeps before each scan, 1000 by default.
   */
  private volatile long checkInterval = CAPACITY_CHECK_INTERVAL;
  /**
   * When true, each thread loop runs at most once, only one executor thread starts, and errors end
   * loops instead of being retried.
   */
  public static boolean singleIteration = false;
  // encoded string table, decoded once when the class loads
  private static final String[] STRINGS = decodeAll(new String[] {
      "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "" }, 77, 99, 75, 66, 116);

  /**
   * Setup runs on a separate thread, so the service may not be ready when the constructor returns.
   */
  public GPJobExecutorSingleton(String folderName, String serviceName) {
    this.folderName = folderName;
    this.serviceName = serviceName;
    this.serviceType = STRINGS[2];
    init();
  }

  // XOR-decodes a string with a key of five values repeated over its characters
  private static String decode(String encoded, int key0, int key1, int key2, int key3, int key4) {
    // The key value is chosen by position modulo 5, so for example index 7 uses key2 and index 10
    // uses key0; the result is interned.
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = key0;
        break;
      case 1:
        key = key1;
        break;
      case 2:
        key = key2;
        break;
      case 3:
        key = key3;
        break;
      default:
        key = key4;
        break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  /**
   * Each element is decoded with the same five key values, and the result has the same length as
   * the input.
   */
  private static String[] decodeAll(String[] encoded, int key0, int key1, int key2, int key3, int key4) {
    String[] decoded = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      decoded[i] = decode(encoded[i], key0, key1, key2, key3, key4);
    }
    return decoded;
  }

  public void init() {
    try {
      // An empty folder is turned into null, so empty and missing folders reach the name builders
      // in the same form.
      if ((folderName == null) || folderName.equals("")) {
        folderName = null;
      }
      serviceFQName = com.esri.arcgis.discovery.util.ServiceNameBuilder.buildClassicFQServiceName(folderName, serviceName, null);
      logger.debug(STRINGS[4] + serviceFQName + STRINGS[5]);
      serviceLookupName = com.esri.arcgis.discovery.util.ServiceNameBuilder.getServiceLookupName(folderName, serviceName, STRINGS[3]);
      InitializerThread initThread = new InitializerThread();
      initThread.start();
    }
    catch (Exception e) {
      // Only errors from building the names surface here; setup errors occur later on the
      // initializer thread.
      throw new RuntimeException(e);
    }  
  }

  /**
   * Threads see the flag at their next check, so executors may stay in poll for up to 10 seconds
   * and the scanner for up to checkInterval. The helper is cleaned up at once, without waiting for
   * them.
   */
  public void shutdown() {
    stopped = true;
    helper.cleanup();
  }

  /**
   * Synchronized and guarded by initialized, so a call after a successful setup returns at once.
   * The flag itself is set by InitializerThread only after this method returns normally.
   */
  private synchronized void initializeService()
      throws Exception {
    String jobStoreDirs = null;
    if (this.initialized.get()) {
      return;
    }
    adminClient = new AdminClient();
    com.esri.arcgis.discovery.admin.services.Service service = adminClient.getService(folderName, serviceName, STRINGS[25]);
    if (service == null) {
      // FileNotFoundException is what InitializerThread treats as retryable, so a service that is
      // not yet configured is polled again a second later.
      throw new FileNotFoundException(AgsadminLogCode.SERVICE_CFG_NOT_FOUND.params(new Object[] { serviceFQName }).message());
    }
    jobStoreDirs = service.getServiceProperty(STRINGS[26]);
    boolean cloudStore = JobStoreUtil.isCloudJobDirectory(jobStoreDirs);
    if (cloudStore) {
      cloudJobConfig = com.esri.arcgis.discovery.admin.util.GPJobUtil.processCloudStoreJobDir(jobStoreDirs, service, logger);
      if (cloudJobConfig != null) {
        this.helper.initialize(this.serviceFQName, cloudJobConfig.toString());
        logger.debug(STRINGS[21] + this.serviceFQName + STRINGS[23] + jobStoreDirs + STRINGS[30]);
        // In single-iteration mode the directory setup below also runs after the cloud setup.
        if (singleIteration) {
          cloudStore = false;
        }
      }
    }
    if (!cloudStore) {
      logger.debug(STRINGS[28] + this.serviceFQName + STRINGS[29] + jobStoreDirs + STRINGS[18]);
      com.esri.arcgis.discovery.admin.system.ServerDirectory[] dirs = adminClient.getAllDirectories(com.esri.arcgis.discovery.admin.system.ServerDirectoryType.JOBREGISTRY);
      // With no job registry directory, a plain Exception is thrown, which the initializer does
      // not retry.
      if (dirs.length == 0) {
        throw new Exception(AgsadminLogCode.SERVER_DIR_NOT_CONFIGURED.params(new Object[] { com.esri.arcgis.discovery.admin.system.ServerDirectoryType.JOBREGISTRY, STRINGS[24] }).message());
      }
      // Only the first registry directory is used.
      String jobRegistryDirPath = dirs[0].getDirectoryPath() + File.separator + STRINGS[22];
      logger.debug(STRINGS[27] + jobRegistryDirPath + STRINGS[19]);
      this.helper.initialize(this.serviceFQName, jobRegistryDirPath, jobStoreDirs);
      
      // The scanner later appends one more path segment to this directory.
      this.jobDirectory = (jobStoreDirs + File.separator + this.serviceFQName.toLowerCase() + STRINGS[31]);
    }
    logger.debug(STRINGS[20]);
    this.maxInstancesPerNode = service.getMaxInstancesPerNode();
    // The scanner starts while availableSlots is still zero, so it does not pluck jobs until the
    // slot count is set just below.
    this.scannerThread = new ScannerThread();
    this.scannerThread.start();
    this.logger.log(Level.DEBUG, AgsadminLogCode.EXECUTOR_CAPACITY_SET.params(new Object[] { Integer.valueOf(this.maxInstancesPerNode) }), new String[0]);
    this.availableSlots.set(this.maxInstancesPerNode);
    // Starts maxInstancesPerNode threads. A value of zero or less starts none, and then no job is
    // ever executed.
    for (int i = 1; i <= this.maxInstancesPerNode; i++) {
      ExecutorThread thread = new ExecutorThread();
      executorThreads.add(thread);
      thread.start();
      if (singleIteration) {
        break;
      }
    }
  }

  /**
   * The target defaults to SERVER_OBJECT and is replaced by the name stored in the job properties.
   * RequestTarget.valueOf throws IllegalArgumentException for an unknown name, which reaches the
   * executor's outer catch, so that job is only logged and its status is not written.
   */
  private Request buildRequest(String jobID, JSONObject prop)
      throws Exception {
    RequestTarget target = RequestTarget.SERVER_OBJECT;
    ExecuteJobRequest request = null;
    if ((prop != null) && (prop.has(STRINGS[10]))) {
      target = RequestTarget.valueOf(prop.getString(STRINGS[14]));
    }
    request = new ExecuteJobRequest(target);
    if (prop != null) {
      if (prop.has(STRINGS[16])) {
        request.setEnvProperty(STRINGS[7], prop.getString(STRINGS[11]));
      }
      if (prop.has(STRINGS[12])) {
        request.setEnvProperty(STRINGS[15], prop.getString(STRINGS[6]));
      }
      if (prop.has(STRINGS[8])) {
        com.esri.arcgis.discovery.SecurityCredential secCredential = new com.esri.arcgis.discovery.SecurityCredential();
        secCredential.setUsername(prop.getString(STRINGS[9]));
        secCredential.setRoles(prop.getString(STRINGS[17]));
        request.setSecurityCredential(secCredential);
      }
    }
    // The job ID is inserted into the shared SOAP template by plain text replacement of a
    // placeholder.
    request.setSoapRequest(executeJobSoapRequest.replace(STRINGS[13], jobID));
    request.setJobID(jobID);
    return request;
  }

  /**
   * Sends the request without waiting and returns the first response. Connection-reset remote
   * errors are rethrown at once. Other remote errors and bean-not-found errors are retried every 5
   * seconds, and all other errors are rethrown. Returns null only when stopped is set before a
   * response arrives.
   */
  private Response executeRequest(final Request request, final String lookupName)
      throws Exception {
    while (!stopped) {

      try {
        Response response = AppServer.getInstance().handleRequestNoWait(folderName, serviceName, serviceType, request);
        logger.debug(response.toString());
        return response;
      }
      catch (Exception e) {

        logger.debug(STRINGS[0] + this.serviceFQName + "");
        // This check must come before the general remote-exception check below, or connection
        // resets would be retried.
        if ((ExceptionUtil.contains(e, RemoteException.class)) && (ExceptionUtil.containsMessage(e, CONNECTION_RESET_MSG))) {
          throw e;
        }
        if ((ExceptionUtil.containsMessage(e, BEAN_NOT_FOUND_MSG)) || (ExceptionUtil.contains(e, RemoteException.class))) {
          logger.debug(STRINGS[1] + this.serviceFQName + "" + e.getMessage());
          Thread.sleep(5000L);
          if (singleIteration) {
            throw e;
          }
          continue;
        }
        throw e;
      }
    }
    return null;
  }

  /**
   * Failures are logged rather than thrown, so a status write error cannot end the executor
   * thread.
   */
  private void writeJobStatus(String jobID, String serviceFQName, int status, String message) {
    try {
      this.helper.writeJobStatusAndMessage(jobID, serviceFQName, status, message);
    }
    catch (Exception e) {
      this.logger.log(Level.SEVERE, AgsadminLogCode.JOB_UPDATE_FAILED.params(new Object[] { serviceFQName, jobID }), e);
    }
  }

  /**
   * Daemon thread that runs setup repeatedly until it succeeds.
   */
  public class InitializerThread
      extends Thread {
    private final String threadName = decode("", 47, 115, 99, 4, 99);

    public InitializerThread() {
      setDaemon(true);
      setName(threadName);
    }
    
    @Override
    public void run() {
      // A missing service is retried every second and an interrupt ends the thread quietly. Any
      // other error ends the thread with a RuntimeException, and the service then stays
      // uninitialized with no scanner or executors.
      while (!initialized.get())
        try {
          initializeService();
          initialized.set(true);
        }
        catch (FileNotFoundException ex) {
          try {
            Thread.sleep(1000L);
          }
          catch (InterruptedException interEx) {
            return;
          }
        }
        catch (InterruptedException ex) {
          return;
        }
        catch (Exception ex) {
          throw new RuntimeException(ex);
        }
    }
  }

  /**
   * Daemon thread that polls for pending jobs and feeds jobQueue.
   */
  public class ScannerThread
      extends Thread {
    private final String[] names = decodeAll(new String[] { "", "", "" }, 59, 108, 40, 67, 112);

    public ScannerThread() {
      setDaemon(true);
      setName(this.names[2]);
    }
    
    @Override
    public void run() {
      logger.debug(AgsadminLogCode.STARTING_SCANNER_THREAD.message());

      File jobDirectoryFile = null;

      // A directory scanner is used when setup set jobDirectory, otherwise the cloud scanner when
      // a cloud config exists.
      if (jobDirectory != null) {
        jobDirectoryFile = new File(jobDirectory + File.separator + this.names[1]);
      }
      
      Job.IJobScanner jobScanner = null;
      if (jobDirectoryFile != null) {
        jobScanner = new DirJobScanner(jobDirectoryFile);
      }
      else if (cloudJobConfig != null) {
        jobScanner = new CloudJobScanner(serviceFQName, cloudJobConfig, logger);
      }
      while (!stopped)
        try {
          Thread.sleep(checkInterval);
          // Scans only while an executor slot is free, so jobs are not queued faster than
          // executors can take them.
          if ((availableSlots.get() > 0) || (singleIteration)) {
            // A configured job directory that does not exist yet is skipped until it appears.
            if (((jobDirectory != null) || (cloudJobConfig != null) || (singleIteration)) && ((jobDirectory == null) || (jobDirectory.isEmpty()) || (jobDirectoryFile.exists()) || (singleIteration))) {
              // The slot counter is passed along with the queue, and scanning repeats until the
              // scanner returns false.
              while (jobScanner.pluckJobsAndPutIntoExecutorQueue(jobQueue, availableSlots)) {
                // keep plucking until the scanner reports no more work
              }
            }
          }
        }
        catch (InterruptedException ex) {
          logger.log(Level.DEBUG, AgsadminLogCode.STOPPING_SCANNER.params(new Object[] { serviceFQName }), new String[] { ex.getLocalizedMessage() });
          return;
        }
        catch (Exception ex) {
          logger.debug(this.names[0] + ex.getLocalizedMessage());
          if (singleIteration) {
            break;
          }
        }
    }
  }

  /**
   * Daemon worker that executes one job at a time from the shared queue.
   */
  public class ExecutorThread
      extends Thread {
    private final String[] names = decodeAll(new String[] {
        "", "", "", "", "", "", "",
        "", "", "", "", "", "", "" }, 115, 37, 28, 65, 22);

    public ExecutorThread() {
      setDaemon(true);
      setName(this.names[0]);
    }

    @Override
    public void run() {
      boolean slotReserved = false;
      while (!stopped)
        try {
          // The 10-second timeout lets the thread recheck stopped even when no jobs arrive.
          Job job = (Job) jobQueue.poll(10L, TimeUnit.SECONDS);
          if ((job == null) && (!singleIteration)) {
            continue;
          }
          try {
            // The slot is taken before the status check. The finally block gives it back on every
            // path, including the continue for a skipped job.
            availableSlots.decrementAndGet();
            slotReserved = true;
            String jobID = job.getJobID();
            int jobStatus = helper.getJobStatus(jobID);
            // Only status 1 is executed; jobs in any other state are logged and skipped.
            if (jobStatus != 1) {
              logger.log(Level.INFO, AgsadminLogCode.NOT_EXECUTING_JOB_AS_STATUS_NOT_EXPECTED.params(new Object[] { jobID, serviceFQName, statusName(jobStatus), this.names[1] }), new String[0]);
              if (!singleIteration) {
                continue;
              }
            }
            logger.log(Level.VERBOSE, AgsadminLogCode.GP_JOB_EXECUTING.params(new Object[] { jobID }), new String[0]);
            Request executeRequest = buildRequest(jobID, job.getRequestProperties());
            long st = System.currentTimeMillis();
            try {
              executeRequest(executeRequest, serviceLookupName);
            }
            catch (Exception ex) {
              logger.debug(ex.getMessage());
              if (!ExceptionUtil.contains(ex, AGSUsageTimeoutException.class)) {
                logger.log(Level.SEVERE, AgsadminLogCode.JOB_EXECUTION_FAILED.params(new Object[] { serviceFQName, jobID }), new String[0]);
              }
              writeJobStatus(jobID, serviceFQName, 5, ex.getMessage());
            }
            long et = System.currentTimeMillis();
            // The status is read again only for the completion log, and failures of that read are
            // ignored.
            try {
              jobStatus = helper.getJobStatus(jobID);
              logger.log(Level.VERBOSE, AgsadminLogCode.GP_JOB_EXECUTION_COMPLETED.params(new Object[] { jobID, serviceFQName, statusName(jobStatus), String.valueOf(et - st) }), new String[0]);
            }
            catch (Exception ignored) {}
          }
          finally {
            if (slotReserved) {
              availableSlots.incrementAndGet();
            }
            slotReserved = false;
          }
          if (singleIteration)
          {
            break;
          }
        }
        catch (InterruptedException ex) {
          logger.debug(AgsadminLogCode.STOPPING_EXECUTOR.message() + ex.getLocalizedMessage());
          return;
        }
        catch (Exception ex) {
          logger.debug(ex.getLocalizedMessage());
          if (singleIteration) {
            break;
          }
        }
    }

    /**
     * Maps status codes 0 to 10 to display names; any other code gets the default name.
     */
    private String statusName(int status) {
      String statusName = this.names[3];
      switch (status) {
      case 0: 
        statusName = this.names[10];
        break;
      case 1: 
        statusName = this.names[2];
        break;
      case 2: 
        statusName = this.names[8];
        break;
      case 3: 
        statusName = this.names[4];
        break;
      case 4: 
        statusName = this.names[11];
        break;
      case 5: 
        statusName = this.names[9];
        break;
      case 6: 
        statusName = this.names[13];
        break;
      case 7: 
        statusName = this.names[5];
        break;
      case 8: 
        statusName = this.names[12];
        break;
      case 9: 
        statusName = this.names[6];
        break;
      case 10: 
        statusName = this.names[7];
      }
      return statusName;
    }
  }
}
