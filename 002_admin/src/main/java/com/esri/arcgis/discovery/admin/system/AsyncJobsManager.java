package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncJobsManager implements ResourceManager {
    private static ConfigStore configStore = null;
    // Standard job keys
    public static final String JOB_ID = "jobid";
    public static final String STATUS = "status";
    public static final String TOTAL_STEPS = "totalsteps";
    public static final String CURRENT_STEP = "currentstep";
    public static final String STEP_INFO = "stepInfo";
    public static final String START_TIME = "starttime";
    public static final String END_TIME = "endtime";
    public static final String JOB_NAME = "name";
    public static final String RESULTS_AVAIALBLE = "resultsAvailable";
    public static final String ERRORS = "messages";
    public static final String REPORTS = "serviceStartupResults";
    public static final String OPERATION_RESPONSE = "operationResponse";
    private static Logger logger;
    private static ConfigStore pushedConfigStore;
	static ThreadLocal<Boolean> jobAsyncFlag;
	static ThreadLocal<String> currentJobId;
	static ThreadLocal<AsyncJobStatus> currentJobStatus;
    // Encoded attribute keys used by this manager
    private static final String[] attributeKeys = new String[]{
            decode("", 103, 111, 34, 126, 80),
            decode("", 103, 111, 34, 126, 80),
            decode("", 103, 111, 34, 126, 80),
            decode("", 103, 111, 34, 126, 80),
            decode("", 103, 111, 34, 126, 80),
            decode("", 103, 111, 34, 126, 80),
            decode("", 103, 111, 34, 126, 80),
            decode("", 103, 111, 34, 126, 80)};
    static
    {
        logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
            // Config store on which service tasks will push attributes
        pushedConfigStore = null;
			jobAsyncFlag = new ThreadLocal<Boolean>()
		{
			@Override
			protected Boolean initialValue() {
				return new Boolean(false);
			}
		}
		;
		currentJobId = new ThreadLocal<String>()
		{
			@Override
			protected String initialValue() {
				return null;
			}
		}
		;
		currentJobStatus = new ThreadLocal<AsyncJobStatus>()
		{
			@Override
			protected AsyncJobStatus initialValue() {
				return null;
			}
		}
		;
    }

    /**
     * Decodes a string by XOR-ing each character with the key picked by its position.
     */
    private static String decode(String s, int key0, int key1, int key2, int key3, int key4) {
        char[] chars = s.toCharArray();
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

    // Async Job Manager is a per process singleton
    private static class SingletonHolder {
        private static final AsyncJobsManager instance = new AsyncJobsManager();
    }

    public static AsyncJobsManager getInstance() {
        return SingletonHolder.instance;
    }

    @Override
    public void initialize(ConfigStore configStore, SiteManager siteManager) throws AdminException {
        Args.checkForNull(new Object[]{configStore});
        AsyncJobsManager.configStore = configStore;
    }

    @Override
    public void refresh(ConfigStore configStore) throws AdminException {
    }

    @Override
    public void cleanup() throws AdminException {
    }

    @Override
    public ConfigStore getConfigStore() {
        return configStore;
    }

    /**
     * Runs the given method asynchronously as a job.
     *
     * @return UUID of submitted operation
     * @throws AdminException
     */
    public String submitOperation(final String opName, final Object instance, final Method method, final Object... parameterValues) throws AdminException {
        final String jobId = ""+UUID.randomUUID();

        // Save the initial job status
        configStore.putAsyncJob(jobId);
        final AdminOperationContext ctx = AdminOperationContextManager.getContext();

        // Also save the name
        configStore.putAsyncJobAttr(jobId, attributeKeys[5], method.getName());
        ExecutorService executor = Executors.newFixedThreadPool(1);
        executor.execute(new Runnable() {
            private final String[] jobAttributeKeys = new String[]{
                    decode("", 63, 94, 61, 116, 88),
                    decode("", 63, 94, 61, 116, 88),
                    decode("", 63, 94, 61, 116, 88),
                    decode("", 63, 94, 61, 116, 88),
                    decode("", 63, 94, 61, 116, 88)};

			@Override
            public void run() {
                jobAsyncFlag.set(new Boolean(true));
                currentJobId.set(jobId);
                // The attribute stamped at the end depends on how the job finished
                String finishKey = jobAttributeKeys[1];
                try {
                    try {
                        AdminOperationContextManager.attachCurrentThreadToContext(ctx);
                    	configStore.putAsyncJobName(jobId, opName);
                        configStore.putAsyncJobStatus(jobId, AsyncJobStatus.EXECUTING);
                        configStore.putAsyncJobAttr(jobId, jobAttributeKeys[0], method.getName());
                        configStore.putAsyncJobAttr(jobId, jobAttributeKeys[4], new Date());
                        method.invoke(instance, parameterValues);
                        if (configStore.getAsyncJobStatus(jobId) == AsyncJobStatus.CANCELLING) {
                            configStore.putAsyncJobStatus(jobId, AsyncJobStatus.CANCELLED);
                        } else {
                            configStore.putAsyncJobStatus(jobId, AsyncJobStatus.COMPLETED);
                        }
                        finishKey = jobAttributeKeys[3];
                    } catch (Exception e) {
                        try {
                            writeAsyncJobError(String.valueOf((e.getCause() == null ? e : e.getCause()).getMessage()));
                            if (configStore.getAsyncJobStatus(jobId) == AsyncJobStatus.CANCELLING) {
                                configStore.putAsyncJobStatus(jobId, AsyncJobStatus.CANCELLED);
                            } else {
                                configStore.putAsyncJobStatus(jobId, AsyncJobStatus.COMPLETED);
                            }
                        } catch (AdminException e1) {
                            logger.debug(e1.getMessage());
                        }
                        finishKey = jobAttributeKeys[2];
                    }
                } finally {
                    try {
                        configStore.putAsyncJobAttr(jobId, finishKey, new Date());
                    } catch (AdminException e) {
                        e.printStackTrace();
                    }
                    AsyncJobsManager.detachThread();
                }
            }
        });
        executor.shutdown();
        return jobId;
    }

    /**
     * 
     * Pushes given config store over current config store. A null value will cause override to be
     * ignored
     * 
     * @param configStore the store to override
     */
    public void pushConfigStore(ConfigStore configStore) {
        // Any updates done by Service will be pushed to this
        pushedConfigStore = configStore;
    }
    /**
     * 
     * Removes any config store override
     * 
     */
    public void removeConfigStore() {
        pushedConfigStore = null;
    }

    /**
     *  Removes the current thread from job async thread pool.
     *  Must be called from within the thread of executing job
     *
     */
    public static void detachThread()
    {
    	jobAsyncFlag.set(new Boolean(false));
        currentJobId.set(null);
        currentJobStatus.set(null);
    }

    /**
     *  Adopts the current thread into job async thread pool with given job id.
     *  Can be used to attach a service to a job thread
     * @param jobId
     *
     */
    public static void adoptThread(String jobId)
    {
    	jobAsyncFlag.set(new Boolean(true));
        currentJobId.set(jobId);
    }
    /**
     * 
     *  Flags the given job for cancellation in the config store
     * @param jobId
     */
    public void cancelJob(String jobId)
    throws AdminException
    {
    	configStore.putAsyncJobStatus(jobId, AsyncJobStatus.CANCELLING);
    }
    /**
     * 
     * Returns all async jobs managed by admin
     * 
     */
    public String[] getAllAsyncJobs()
        throws AdminException {
        return configStore.getAllAsyncJobs();
    }

    /**
     * Provides current execution status of the job
     * 
     * @param jobId
     * @return AsyncJobStatus
     * @throws AdminException
     */
    public AsyncJobStatus getJobStatus(String jobId)
    throws AdminException
    {
    	return  configStore.getAsyncJobStatus(jobId);
    }
    /**
     * 
     * Return true if results are available, else false for an async job
     * 
     */
    public boolean isResultAvailable(String jobId)
        throws AdminException {

        try {
            return configStore.getAsyncJobResult(jobId) != null;
        } catch (AdminException e) {
            throw e;
        }
    }

    /**
     * 
     * Provides all messages associated with an async job
     * 
     */
    public String[] getJobMessages(String jobId)
        throws AdminException {
        return configStore.getAsyncJobMessages(jobId);
    }

    /**
     * 
     * Writes an error message to the current job
     * 
     */
    public void writeAsyncJobError(String errMsg)
        throws AdminException {

        try {
            if (isJobAsync()) {
                configStore.putAsyncJobError(currentJobId.get(), trimMessage(errMsg));
            }
        } catch (AdminException e) {
            throw e;
        }
    }

    /**
     * 
     * Provides all errors associated with an async job
     * 
     */
    public String[] getJobErrors(String jobId)
        throws AdminException {
        return configStore.getAsyncJobErrors(jobId);
    }

    /**
     * Provides all attributes available for an async job
     * 
     * @param jobId
     * @throws AdminException
     */
    public Map<String, Object> getJobAttributes(String jobId)
        throws AdminException {
        return configStore.getAsyncJobAttrs(jobId);
    }

    /**
     * Provides value for the specified attribute on an async job
     * 
     * @param jobId
     * @param attrName
     * @throws AdminException
     */
    public Object getJobAttribute(String jobId, String attrName)
        throws AdminException {
        return configStore.getAsyncJobAttr(jobId, attrName);
    }

    /**
     * Returns true if the thread is running in async job context
     * 
     */
    public static boolean isJobAsync() {
        return jobAsyncFlag.get().booleanValue();
    }

    /**
     * Provides the ID of current job running on the same thread if any.
     * 
     */
    public static String getAsyncJobId() {
        return currentJobId.get();
    }

    /**
     * Checks whether the current job has been flagged for cancellation; if so, either
     * returns true or throws an exception.
     * 
     * @throws AdminException
     * @throws AsyncJobCancelledException
     */
    public static boolean isJobCancelled(boolean throwIt) throws AdminException, AsyncJobCancelledException {
        try {
        	if(!isJobAsync())
        		return false;
        	if (configStore.getAsyncJobStatus(currentJobId.get()) == AsyncJobStatus.CANCELLING) 
        	{
        			if (!throwIt) 
        			{
        				return true;
        			}
        			throw new AsyncJobCancelledException();
        	}
        }
        catch(AdminException e)
        {
        	throw e;
        }
        return false;

    }

    /**
     * Sets the total number of steps for an async job
     * 
     * @param count
     * @throws AdminException
     */
    public static void writeAsyncJobTotalStepCount(int count)
        throws AdminException {
        try {
            if (!isJobAsync()) {
                return;
            }
            if (configStore.getAsyncJobStatus(currentJobId.get()) != AsyncJobStatus.EXECUTING) {
                return;
            }
            configStore.putAsyncJobAttr(currentJobId.get(), attributeKeys[7], count);
            configStore.putAsyncJobAttr(currentJobId.get(), attributeKeys[6], 0);
        } catch (AdminException e) {
            throw e;
        }
    }

    /**
     * Increments the number of steps for an async job
     * 
     * @throws AdminException
     */
    public static void incrementAsyncJobStepCount()
        throws AdminException {
        try {
            if (!isJobAsync()) {
                return;
            }
            if (configStore.getAsyncJobStatus(currentJobId.get()) == AsyncJobStatus.EXECUTING) {
                Integer value = (Integer) configStore.getAsyncJobAttr(currentJobId.get(), attributeKeys[0]);
                configStore.putAsyncJobAttr(currentJobId.get(), attributeKeys[3], value + 1);
            }

        } catch (AdminException e) {
            throw e;
        }
        if (pushedConfigStore != null) {
            Integer value = (Integer) pushedConfigStore.getAsyncJobAttr(currentJobId.get(), attributeKeys[2]);
            pushedConfigStore.putAsyncJobAttr(currentJobId.get(), attributeKeys[1], value + 1);
        }
    }

    /**
     * Writes an informative message to an async job
     * 
     * @param info
     * @throws AdminException
     */
    public static void writeAsyncJobMessage(String info)
        throws AdminException {
        try {
            if (isJobAsync()) {
                configStore.putAsyncJobMessage(currentJobId.get(), info);
            }
        } catch (AdminException e) {
            throw e;
        }
    }

    /**
     * Writes the result of Async job as a serializable object
     * 
     * @param result
     * @throws AdminException
     */
    public static void writeAsyncJobResult(Object result)
        throws AdminException {
        try {
            if (isJobAsync()) {
                configStore.putAsyncJobResult(currentJobId.get(), result);
            }
        } catch (AdminException e) {
            throw e;
        }
    }

    /**
     * Provides the job description for the specified job
     * 
     * @param jobId
     * @throws AdminException
     */
    public static String getAsyncJobName(String jobId)
        throws AdminException {
        return configStore.getAsyncJobName(jobId);
    }

    /**
     * Reads the result of async job as a serializable object
     * 
     * @param jobId
     * @throws AdminException
     */
    public static Object getAsyncJobResult(String jobId)
        throws AdminException {
        return configStore.getAsyncJobResult(jobId);
    }

    /**
     * Sets the async job status
     * 
     * @param status
     * @throws AdminException
     */
    public static void setAsyncJobStatus(AsyncJobStatus status) throws AdminException {
        try {
            if (isJobAsync()) {
                configStore.putAsyncJobStatus(currentJobId.get(), status);
            }
        } catch (AdminException e) {
            throw e;
        }
    }
    /**
     * 
     * Trims off admin artifacts from msgs
     * 
     */
    private static String trimMessage(String msg) {
        StringBuilder bldr = new StringBuilder(msg);
        int ctr = attributeKeys[4].isEmpty() ? -1 : bldr.lastIndexOf(attributeKeys[4]);
        if (ctr != -1) {
            return bldr.substring(ctr + 5).trim();
        }
        return msg;
    }

}
