/*
 * Runs every GPServerHelper call on one dedicated daemon thread owned by this wrapper. The
 * single-thread executor builds its thread through WorkerThreadFactory; that WorkerThread first
 * initializes the engine, creates a GPServerHelper and stores it in helperHolder, then runs the
 * executor's task loop, so each task finds the helper in the thread-local. Each public method
 * wraps its arguments in a small Callable, submits it and blocks on Future.get. Callers therefore
 * get results synchronously, calls run one at a time in submission order, and a task's exception
 * reaches the caller wrapped in an ExecutionException. cleanup stops the thread.
 */
package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.server.GPServerHelper;
import com.esri.arcgis.system.EngineInitializer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

public class GPServerHelperWrapper {

    private static final String label = decode("", 97, 61, 70, 61, 24);

    /**
     * Set only on the worker thread, in WorkerThread.run, and read by the tasks running there;
     * because it is inheritable, threads started from the worker would see the same helper.
     */
    private static final ThreadLocal<GPServerHelper> helperHolder = new InheritableThreadLocal<GPServerHelper>();

    /**
     * One thread per wrapper instance, so each wrapper has its own GPServerHelper; the executor
     * creates that thread on the first submit, not at construction.
     */
    private ExecutorService executor = Executors
            .newSingleThreadExecutor(new WorkerThreadFactory());

    public GPServerHelperWrapper() {
    }

    // Reverses the XOR encoding applied to the embedded string literals.
    private static String decode(String encoded, int... key) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // The key index cycles: with a five-entry key, character 7 is combined with key[2].
            chars[i] = (char) (chars[i] ^ key[i % key.length]);
        }
        return new String(chars).intern();
    }

    public void cleanup() {
        // shutdownNow interrupts a running task and drops queued ones, and the executor rejects
        // any later submit with RejectedExecutionException, so no other method on this wrapper
        // works after cleanup.
        executor.shutdownNow();
    }

    private class WorkerThreadFactory implements ThreadFactory {
        private static final String threadName = decode("", 6, 52, 4, 76, 52);

        public Thread newThread(Runnable r) {
            Thread workerThread = new WorkerThread(r);
            workerThread.setName(threadName);

            // Daemon status keeps this thread from holding the JVM open at exit.
            workerThread.setDaemon(true);
            return workerThread;
        }

    }

    private class WorkerThread extends Thread {
        public WorkerThread(Runnable r) {
            super(r);
            setDaemon(true);
        }

        /**
         * Engine setup and helper creation happen before super.run, so they come before every task
         * on this thread; super.run executes the Runnable the executor passed in, which is its
         * task loop.
         */
        public void run() {
            try {
                EngineInitializer.initializeServer(EsriProductCode.SERVER
                        .toInt());
                GPServerHelper helper = new GPServerHelper();

                GPServerHelperWrapper.helperHolder.set(helper);
                super.run();
            } catch (Throwable e) {
                // Any failure, Errors included, is rethrown unchecked, and the thread ends without
                // entering the task loop.
                throw new RuntimeException(e);
            }
        }
    }

    public void initialize(String serviceName, String jobStore) throws Exception
    {
        Future result = this.executor
                .submit(new InitializeTask(serviceName, jobStore));
        // get blocks until the task has run and rethrows its failure, so initialization is
        // finished, or has failed, when this returns.
        result.get();
    }

    public void initialize(String serviceName, String jobRegPath, String jobsDirPath)
            throws Exception
    {
        Future result = this.executor
                .submit(new InitializeTask(serviceName, jobRegPath, jobsDirPath));
        result.get();
    }

    public String getRequestMessageType(String request)
            throws Exception
    {
        Future result = this.executor
                .submit(new RequestMessageTypeTask(request));
        // The cast matches RequestMessageTypeTask, whose call returns a String.
        return (String) result.get();
    }

    public String getRequestMessageType(byte[] request)
            throws Exception
    {
        Future result = this.executor
                .submit(new RequestMessageTypeTask(request));
        return (String) result.get();
    }

    public String getJobIDFromResponse(String response)
            throws Exception
    {
        Future result = this.executor
                .submit(new JobIdFromResponseTask(response));
        return (String) result.get();
    }

    public String getJobIDFromResponse(byte[] response)  throws Exception
    {
        Future result = this.executor
                .submit(new JobIdFromResponseTask(response));
        return (String) result.get();
    }

    public void writeJobResult(String jobID, String jobResult)
            throws Exception
    {
        Future result = this.executor
                .submit(new WriteJobResultTask(jobID, jobResult));
        result.get();
    }

    public void writeJobResult(String jobID, byte[] jobResult)
            throws Exception
    {
        Future result = this.executor
                .submit(new WriteJobResultTask(jobID, jobResult));
        result.get();
    }

    public void writeJobResult(String jobID, String responseProperties, byte[] jobResult)
            throws Exception
    {
        Future result = this.executor
                .submit(new WriteJobResultTask(jobID,
                        responseProperties, jobResult));
        result.get();
    }

    public String getStringJobDefinition(String jobID)
            throws Exception
    {
        Future result = this.executor
                .submit(new StringJobDefinitionTask(jobID));
        return (String) result.get();
    }

    public byte[] getBinaryJobDefinition(String jobID)
            throws Exception
    {
        Future result = this.executor
                .submit(new BinaryJobDefinitionTask(jobID));
        return (byte[]) result.get();
    }

    public void getRestJobDefinition(String jobID, String[] resourceName, String[] operationName, String[] operationInput, String[] outputFormat, String[] requestProperties)
            throws Exception
    {
        Future result = this.executor
                .submit(new RestJobDefinitionTask(jobID,
                        resourceName, operationName,
                        operationInput, outputFormat,
                        requestProperties));
        // The arrays go to the helper as the same objects the caller passed; nothing else is
        // returned.
        result.get();
    }

    public void writeJobStatusAndMessage(String jobID, String serviceName, int status, String message)
            throws Exception
    {
        Future result = this.executor
                .submit(new WriteStatusTask(jobID, status, message));
        result.get();
    }

    public int getJobStatus(String jobID)
            throws Exception
    {
        Future result = this.executor.submit(new JobStatusTask(jobID));
        // JobStatusTask builds its result from an int, so the value is never null here.
        return ((Integer) result.get()).intValue();
    }

    private class InitializeTask implements Callable<Void> {
        private String jobRegPath = null;
        private String jobsDirPath = null;
        private String serviceName = null;
        private String jobStore = null;
        /**
         * Index 0 is used when initializing a job store, index 1 when initializing a job
         * directory.
         */
        private static final String[] jobNames = { decode("", 67, 23, 96, 44, 107), decode("", 67, 23, 96, 44, 107) };

        /**
         * Only this constructor sets jobsDirPath, which makes call take the directory branch; all
         * three arguments are checked with Args.checkForNull.
         */
        public InitializeTask(String serviceName, String jobRegPath, String jobsDirPath)
        {
            Args.checkForNull(new Object[] { jobRegPath });
            Args.checkForNull(new Object[] { jobsDirPath });
            Args.checkForNull(new Object[] { serviceName });

            this.jobRegPath = jobRegPath;
            this.jobsDirPath = jobsDirPath;
            this.serviceName = serviceName;
        }

        /**
         * jobsDirPath stays null here, so call takes the job-store branch.
         */
        public InitializeTask(String serviceName, String jobStore)
        {
            Args.checkForNull(new Object[] { serviceName });
            Args.checkForNull(new Object[] { jobStore });

            this.serviceName = serviceName;
            this.jobStore = jobStore;
        }

        public Void call() throws Exception
        {
            GPServerHelper helper = GPServerHelperWrapper.helperHolder
                    .get();

            // The branch follows the constructor used. The directory form passes the names
            // unchanged; the store form lowercases the service name and job name with the default
            // locale, e.g. "MyTool" becomes "mytool".
            if (this.jobsDirPath != null) {
                helper.initJobDir(this.jobRegPath,
                        this.jobsDirPath, this.serviceName,
                        jobNames[1]);
                return null;
            }
            helper.initJobStore(this.jobStore,
                    this.serviceName.toLowerCase(),
                    jobNames[0].toLowerCase());
            return null;
        }
    }

    private class WriteStatusTask implements Callable<Void> {
        private int status = 4;
        private String message = null;
        private String jobID = null;

        public WriteStatusTask(String jobID, int status, String message)
        {
            // message is not checked, so a null message reaches the helper as null.
            Args.checkForNull(new Object[] { jobID });
            this.jobID = jobID;
            this.status = status;
            this.message = message;
        }

        public Void call() throws Exception
        {
            GPServerHelper helper = GPServerHelperWrapper.helperHolder
                    .get();
            helper.writeJobStatusAndMessage(this.jobID, this.status,
                    this.message);
            return null;
        }
    }

    private class StringJobDefinitionTask implements Callable<String> {
        private String jobID = null;

        public StringJobDefinitionTask(String jobID)
        {
            Args.checkForNull(new Object[] { jobID });
            this.jobID = jobID;
        }

        public String call() throws Exception
        {
            GPServerHelper helper = GPServerHelperWrapper.helperHolder
                    .get();
            return helper.getStringJobDefinition(this.jobID);
        }
    }

    private class JobStatusTask implements Callable<Integer> {
        private String jobID = null;

        public JobStatusTask(String jobID)
        {
            Args.checkForNull(new Object[] { jobID });
            this.jobID = jobID;
        }

        public Integer call() throws Exception
        {
            GPServerHelper helper = GPServerHelperWrapper.helperHolder
                    .get();
            int status = helper.getJobStatus(this.jobID);
            return Integer.valueOf(status);
        }
    }

    private class BinaryJobDefinitionTask implements Callable<byte[]> {
        private String jobID = null;

        public BinaryJobDefinitionTask(String jobID)
        {
            Args.checkForNull(new Object[] { jobID });
            this.jobID = jobID;
        }

        public byte[] call() throws Exception
        {
            GPServerHelper helper = GPServerHelperWrapper.helperHolder
                    .get();
            return helper.getBinaryJobDefinition(this.jobID);
        }
    }

    private class RestJobDefinitionTask implements Callable<Void> {
        private String jobID = null;
        private String[] resourceName = null;
        private String[] operationName = null;
        private String[] operationInput = null;
        private String[] outputFormat = null;
        private String[] requestProperties = null;

        public RestJobDefinitionTask(String jobID, String[] resourceName, String[] operationName, String[] operationInput, String[] outputFormat, String[] requestProperties)
        {
            // Runs on the caller's thread at construction: when SiteManager.flowSwitch is true,
            // Message.flowFlag becomes the value read here plus one.
            int flow = Message.flowFlag;
            Args.checkForNull(new Object[] { jobID });

            this.jobID = jobID;
            this.resourceName = resourceName;
            this.operationName = operationName;
            this.operationInput = operationInput;
            this.outputFormat = outputFormat;
            this.requestProperties = requestProperties;
            if (SiteManager.flowSwitch) {
                flow++;
                Message.flowFlag = flow;
            }
        }

        public Void call() throws Exception
        {
            GPServerHelper helper = GPServerHelperWrapper.helperHolder
                    .get();

            helper.getRESTJobDefinition(this.jobID, this.resourceName,
                    this.operationName, this.operationInput,
                    this.outputFormat, this.requestProperties);
            return null;
        }
    }

    /**
     * Each constructor sets exactly one of the three flags, and call dispatches on that flag.
     */
    private class WriteJobResultTask implements Callable<Void> {
        private String text = null;
        private byte[] binaryResult = null;
        private String jobID = null;
        private boolean hasStringResult = false;
        private boolean hasRestResult = false;
        private boolean hasBinaryResult = false;

        public WriteJobResultTask(String jobID, String result)
        {
            Args.checkForNull(new Object[] { jobID });

            this.jobID = jobID;
            this.text = result;
            this.hasStringResult = true;
        }

        public WriteJobResultTask(String jobID, byte[] result)
        {
            Args.checkForNull(new Object[] { jobID });

            this.jobID = jobID;
            this.binaryResult = result;
            this.hasBinaryResult = true;
        }

        public WriteJobResultTask(String jobID, String responseProperties, byte[] result)
        {
            Args.checkForNull(new Object[] { jobID });

            this.jobID = jobID;
            // In the REST form, text holds the response properties rather than a result string,
            // and the bytes hold the result.
            this.text = responseProperties;
            this.binaryResult = result;
            this.hasRestResult = true;
        }

        public Void call() throws Exception
        {
            GPServerHelper helper = GPServerHelperWrapper.helperHolder
                    .get();

            // Checked in the order string, binary, REST; since only one flag is ever set, the
            // order does not change which writer runs.
            if (this.hasStringResult) {
                helper.writeStringJobResult(this.jobID, this.text);
                return null;
            }
            if (this.hasBinaryResult) {
                helper.writeBinaryJobResult(this.jobID,
                        this.binaryResult);
                return null;
            }
            if (this.hasRestResult)
                helper.writeRESTJobResult(this.jobID, this.text,
                        this.binaryResult);
            return null;
        }
    }

    private class JobIdFromResponseTask implements Callable<String> {
        private String stringResponse = null;
        private byte[] binaryResponse = null;

        public JobIdFromResponseTask(String response)
        {
            // Both constructors reject null, so exactly one of the two fields is non-null.
            Args.checkForNull(new Object[] { response });
            this.stringResponse = response;
        }

        public JobIdFromResponseTask(byte[] response)
        {
            Args.checkForNull(new Object[] { response });
            this.binaryResponse = response;
        }

        public String call()
            throws Exception
        {
            GPServerHelper helper = GPServerHelperWrapper.helperHolder
                    .get();
            // A non-null string response means the String constructor ran; otherwise the binary
            // field is the one set.
            if (this.stringResponse != null) {
                return helper.getJobIDFromStringResponse(this.stringResponse);
            }
            return helper.getJobIDFromBinaryResponse(this.binaryResponse);
        }
    }

    private class RequestMessageTypeTask implements Callable<String> {
        private String stringRequest = null;
        private byte[] binaryRequest = null;

        /**
         * No null check here: a null request leaves both fields null, and call then throws.
         */
        public RequestMessageTypeTask(String request)
        {
            this.stringRequest = request;
        }

        public RequestMessageTypeTask(byte[] request)
        {
            this.binaryRequest = request;
        }

        public String call() throws Exception
        {
            GPServerHelper helper = GPServerHelperWrapper.helperHolder
                    .get();
            if (this.stringRequest != null) {
                return helper
                        .getStringRequestMessageType(this.stringRequest);
            }
            if (this.binaryRequest != null) {
                return helper
                        .getBinaryRequestMessageType(this.binaryRequest);
            }
            // Reached only when the request given was null; the caller sees this through
            // Future.get as an ExecutionException.
            throw new Exception(AgsadminLogCode.REQUEST_CANNOT_BE_NULL
                    .message());
        }
    }
}
