/*
 * Keeps metric definitions in a config store, pushes statistics settings to every server machine,
 * and builds metric reports from statistics files. Create, update and delete each take a
 * per-metric lock from the store, write, and release the lock in a finally block. Stat settings
 * are first saved to the store, then applied on each machine by parallel tasks: the local machine
 * in-process, the others through an admin client. Reports turn a metric's time setting into a
 * window aligned to the sampling interval and cut it into buckets. They then merge data from the
 * usage, instance and lifecycle readers that the metric's types select. One shared instance is
 * used, and initialize must run before any metric call, because the store field starts out null.
 */
package com.esri.arcgis.discovery.admin.metric;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.logging.impl.LogServiceMXBean;
import com.esri.arcgis.discovery.statistics.Filter;
import com.esri.arcgis.discovery.statistics.StatConfig;
import com.esri.arcgis.discovery.statistics.StatType;
import com.esri.arcgis.discovery.statistics.StatisticsReader;
import com.esri.arcgis.discovery.statistics.StatisticsStore;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.TimeSpan;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * One shared instance, created lazily through InstanceHolder; the methods read and write through
 * the store set by initialize.
 */
public class MetricManager
        implements ResourceManager {

    /**
     * Stays null until initialize runs; metric calls made before that dereference null, and the
     * resulting NullPointerException is wrapped or logged by each method's catch blocks.
     */
    private ConfigStore configStore = null;
    /**
     * Built once per instance from the default log home, etc and statistics directories; the
     * stat-config methods also read and change the LogConfig held by this logger.
     */
    private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
            PathFinder.getEtcDir(false),
            PathFinder.getDefaultStatsDir());
    /**
     * The property holds minutes and is turned into milliseconds for lock waits: a value of 3
     * gives 3 * 60 * 1000 = 180000 ms. A value that is not a whole number makes Long.parseLong
     * throw while the shared instance is being built.
     */
    private long lockTimeout = stringTable[2].isEmpty() ? 0L : Long.parseLong(AdminProperties.get(stringTable[2])) * 60L * 1000L;
    private String defaultMetricsPath = stringTable[1].isEmpty() ? null : AdminProperties.get(stringTable[1]);
    private String sitePassword;
    /**
     * Indexed strings used for property keys, log and error messages, the metric "since" values,
     * metric type names and resource name prefixes.
     */
    private static final String[] stringTable;

    // Decodes the XOR-encoded string table.
    static {
        String[] encoded = new String[]{
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", ""};
        stringTable = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                // The key repeats every five characters, so position 7 uses the same key as
                // position 2.
                switch (pos % 5) {
                    case 0:
                        key = 97;
                        break;
                    case 1:
                        key = 40;
                        break;
                    case 2:
                        key = 28;
                        break;
                    case 3:
                        key = 17;
                        break;
                    default:
                        key = 24;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            // Interning makes equal table entries the same String instance.
            stringTable[index] = new String(chars).intern();
        }
    }

    /**
     * The SiteManager argument is not used; only the store and its site password are kept.
     */
    @Override
    public void initialize(ConfigStore configStore, SiteManager siteManager)
            throws AdminException {
        Args.checkForNull(new Object[]{configStore});
        this.configStore = configStore;
        this.sitePassword = configStore.getSitePassword();
    }

    /**
     * The JVM initializes this holder class once, on the first getInstance call, so every caller
     * gets the same MetricManager.
     */
    private static class InstanceHolder {

        private static final MetricManager instance = new MetricManager();
    }

    public static MetricManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Nothing is cached from the store, so a refresh has no work to do.
     */
    @Override
    public void refresh(ConfigStore configStore)
            throws AdminException {
    }

    /**
     * Deletes the stored metrics one at a time, each under its own lock through deleteMetric. The
     * first failure stops the loop and is rethrown, so later metrics stay in the store. When
     * Metric.flowFlag is set, the loop stops after the first metric.
     */
    @Override
    public void cleanup()
            throws AdminException {
        boolean flowFlag = Metric.flowFlag;
        try {
            for (Metric m : configStore.getAllMetrics()) {
                deleteMetric(m.getMetricName());
                if (flowFlag) {
                    break;
                }
            }
        } catch (AdminException e) {
            logger.debug(e.getLocalizedMessage());
            throw e;
        } catch (Exception e) {
            logger.debug(e.getLocalizedMessage());
            throw new AdminException(e);
        }
    }

    /**
     * A null name is rejected before the try block, so the finally release is never reached for
     * it. Otherwise the lock is released even when acquiring it or removing the metric failed. An
     * AdminException thrown by the release replaces any exception from the try block.
     */
    public void deleteMetric(String metricName)
            throws AdminException {
        Args.checkForNull(new Object[]{metricName});
        try {
            configStore.acquireMetricLock(metricName, lockTimeout);
            configStore.removeMetric(metricName);
            logger.log(Level.INFO, AgsadminLogCode.METRIC_DELETE_SUCCEEDED.params(metricName), new String[0]);
        } catch (AdminException e) {
            logger.log(Level.SEVERE, AgsadminLogCode.METRIC_DELETE_FAILED.params(metricName), e);
            throw e;
        } catch (Exception e) {
            logger.log(Level.SEVERE, AgsadminLogCode.METRIC_DELETE_FAILED.params(metricName), e);
            throw new AdminException(AgsadminLogCode.METRIC_DELETE_FAILED.params(metricName), e);
        } finally {
            try {
                if ((configStore != null) && (metricName != null)) {
                    configStore.releaseMetricLock(metricName);
                }
            } catch (AdminException e) {
                throw e;
            }
        }
    }

    @Override
    public ConfigStore getConfigStore() {
        return this.configStore;
    }

    /**
     * Store failures are logged at SEVERE level and rethrown as AdminException; an AdminException
     * keeps its original form.
     */
    public Metric[] getAllMetrics()
            throws AdminException {
        try {
            return configStore.getAllMetrics();
        } catch (AdminException e) {
            logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATIONS, e);
            throw e;
        } catch (Exception e) {
            logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATIONS, e);
            throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATIONS, e);
        }
    }

    /**
     * Any failure, including a duplicate name, is wrapped in a new AdminException carrying the
     * creation-failed code. The duplicate case is therefore logged twice: once in storeMetric and
     * once here.
     */
    public void addMetric(Metric metric)
            throws AdminException {
        try {
            logger.log(Level.INFO, AgsadminLogCode.CREATING_METRIC.params(metric.getMetricName()), new String[0]);
            storeMetric(metric, true);
            logger.log(Level.INFO, AgsadminLogCode.METRIC_CREATED.params(metric.getMetricName()), new String[0]);
        } catch (Exception e) {
            LogCode logCode = AgsadminLogCode.METRIC_CREATION_FAILED.params(metric.getMetricName());
            logger.log(Level.SEVERE, logCode, e);
            throw new AdminException(logCode, e);
        }
    }

    /**
     * With isPut true, the metric must not exist yet: the check runs before the lock is taken, and
     * a clash raises a plain Exception that the catch below turns into an AdminException. The
     * write itself happens between acquiring and releasing the metric's lock. A null metric fails
     * checkForNull before the try block, so the finally block never runs for it.
     */
    private void storeMetric(Metric metric, boolean isPut)
            throws Exception {
        Args.checkForNull(new Object[]{metric});
        try {
            if (isPut) {
                if (configStore.existsMetric(metric.getMetricName())) {
                    String oldMessage = AgsadminLogCode.METRIC_ALREADY_EXISTS.params(metric.getMetricName()).message();
                    logger.log(Level.SEVERE, AgsadminLogCode.METRIC_ALREADY_EXISTS.params(metric.getMetricName()), new String[0]);
                    throw new Exception(oldMessage);
                }
            }
            configStore.acquireMetricLock(metric.getMetricName(), lockTimeout);

            configStore.putMetric(metric);
        } catch (AdminException e) {
            throw e;
        } catch (Exception e) {
            throw new AdminException(e);
        } finally {
            try {
                if ((configStore != null) && (metric.getMetricName() != null)) {
                    configStore.releaseMetricLock(metric.getMetricName());
                }
            } catch (AdminException e) {
                throw e;
            }
        }
    }

    /**
     * Passes the store's result through unchanged; only failures are logged and wrapped.
     */
    public Metric getMetric(String MetricName)
            throws AdminException {
        Args.checkForNull(new Object[]{MetricName});
        try {
            return configStore.getMetric(MetricName);
        } catch (AdminException e) {
            logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_METRIC_CONFIGURATION.params(MetricName), e);
            throw e;
        } catch (Exception e) {
            logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_METRIC_CONFIGURATION.params(MetricName), e);
            throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_METRIC_CONFIGURATION.params(MetricName), e);
        }
    }

    /**
     * The store lookup sits outside the try, so its exceptions reach the caller unchanged; only a
     * null result becomes an AdminException with the does-not-exist message.
     */
    private Metric getExistingMetric(String metricName)
            throws AdminException {
        Metric metric = configStore.getMetric(metricName);
        try {
            if (metric == null) {
                String message = AgsadminLogCode.METRIC_DOES_NOT_EXIST.params(metricName).message();
                throw new AdminException(message);
            }
        } catch (AdminException e) {
            throw e;
        }
        return metric;
    }

    /**
     * Checks that a metric exists under the old name, then copies every field of newMetric onto
     * oldMetric, the name included, and stores oldMetric. The lock is acquired and released under
     * the new name, so renaming "a" to "b" locks "b". The finally release also runs when the
     * existence check failed before any lock was taken.
     */
    public void updateMetric(Metric oldMetric, Metric newMetric)
            throws AdminException {
        String metricName = newMetric.getMetricName();
        try {
            getExistingMetric(oldMetric.getMetricName());
            oldMetric.setName(metricName);
            oldMetric.setSince(newMetric.getSince());
            oldMetric.setDateRange(newMetric.getDateFrom(), newMetric.getDateTo());
            oldMetric.setAggregationInterval(newMetric.getAggregationInterval());
            oldMetric.setMetadata(newMetric.getMetadata());
            oldMetric.setMetricQueries(newMetric.getMetricQueries());
            oldMetric.setJson(newMetric.getJson());
            this.configStore.acquireMetricLock(metricName, this.lockTimeout);
            this.configStore.putMetric(oldMetric);
            logger.log(Level.INFO, AgsadminLogCode.METRIC_EDIT_SUCCEEDED.params(metricName), new String[0]);
        } catch (AdminException e) {
            logger.log(Level.SEVERE, AgsadminLogCode.METRIC_EDIT_FAILED.params(metricName), e);
            throw e;
        } catch (Exception e) {
            logger.log(Level.SEVERE, AgsadminLogCode.METRIC_EDIT_FAILED.params(metricName), e);
            throw new AdminException(AgsadminLogCode.METRIC_EDIT_FAILED.params(metricName), e);
        } finally {
            try {
                if ((this.configStore != null) && (metricName != null)) {
                    this.configStore.releaseMetricLock(metricName);
                }
            } catch (AdminException e) {
                throw e;
            }
        }
    }

    /**
     * Starts from the logger's own stat config and prefers the one saved in the config store. If
     * the store holds none, a default under the statistics directory is used. If reading the store
     * throws, the logger's value is returned, and that value can be null.
     */
    public StatConfig getStatConfig() {
        LogConfig logConfig = this.logger.getConfig();
        StatConfig config = logConfig.getStatConfig();
        try {
            config = ConfigStoreFactory.getConfigStore().getLogConfig().getStatConfig();
            if (config == null) {
                config = StatConfig.defaultStatConfig(PathFinder.getDefaultStatsDir());
            }
        } catch (Exception e) {
            this.logger.debug(stringTable[0] + e.getLocalizedMessage());
        }
        return config;
    }

    /**
     * Lists every machine registered with the site's server machine manager.
     */
    private ServerMachine[] getServerMachines()
            throws AdminException {
        SiteManager driver = SiteManager.getInstance();
        ServerMachine[] machines = driver.getServerMachineManager().getAllServerMachines();
        return machines;
    }

    /**
     * Applies the new settings to every registered machine.
     */
    public void updateStatConfig(StatConfig newConfig)
            throws AdminException {
        updateStatConfig(Arrays.asList(getServerMachines()), newConfig);
    }

    /**
     * The settings are saved to the config store first; if that fails, no machine is contacted.
     * Then one task per machine runs through CallableUtil with a 120-second limit. A failed remote
     * machine is logged and flagged for synchronization, with the failure text attached. A failed
     * local machine only gets a warning. An InterruptedException is logged and not rethrown, so
     * callers cannot tell a partial update from a full one.
     */
    public void updateStatConfig(List<ServerMachine> machines, StatConfig statConfig)
            throws AdminException {
        boolean flowFlag = Metric.flowFlag;
        List tasks = new ArrayList();
        try {
            ConfigStore configStore = ConfigStoreFactory.getConfigStore();
            LogConfig logConfig = this.logger.getConfig();
            logConfig.setStatConfig(statConfig);
            configStore.putLogConfig(logConfig);
        } catch (Exception e) {
            LogCode errorCode = AgsadminLogCode.LOGSETTING_SAVE_FAIL;
            this.logger.log(Level.WARNING, errorCode, e);
            throw new AdminException(errorCode, e);
        }
        // The fallback name is used only when the fully qualified local host name cannot be
        // resolved; the tasks compare each machine name with it to decide whether to update
        // in-process.
        String localHostName = stringTable[4];
        try {
            localHostName = AGSIPUtil.getFQLocalHost();
        } catch (Exception e) {
        }
        for (ServerMachine machine : machines) {
            tasks.add(new StatConfigUpdateTask(machine, statConfig, localHostName));
            if (flowFlag) {
                break;
            }
        }
        if (tasks.size() > 0) {
            try {
                // Each Future is expected to return the task object itself, which carries the
                // machine name and any exception caught in call().
                Iterator iterator = CallableUtil.execute(tasks, 120L, TimeUnit.SECONDS).iterator();
                while (iterator.hasNext()) {
                    Future<MetricManager.StatConfigUpdateTask> future = (Future) iterator.next();
                    try {
                        MetricManager.StatConfigUpdateTask task = (MetricManager.StatConfigUpdateTask) future.get();
                        if (task.getException() != null) {
                            // The local machine's failure is logged without the exception and
                            // skips the synchronize flag; it reaches the remote-failure path below
                            // only when Metric.flowFlag is set.
                            if (task.machineName.equalsIgnoreCase(localHostName)) {
                                this.logger.log(Level.WARNING, AgsadminLogCode.FAILED_TO_UPDATE_LOG_SETTINGS.params(task.machineName), new String[0]);
                                if (!flowFlag) {
                                    continue;
                                }
                            }
                            this.logger.log(Level.WARNING, AgsadminLogCode.FAILED_TO_UPDATE_LOG_SETTINGS.params(task.machineName), task.getException());

                            SiteManager.getInstance().getServerMachineManager().setSynchronizeFlag(true, task.machineName, AgsadminLogCode.FAILED_TO_UPDATE_LOG_SETTINGS.params(task.machineName).message() + task.getException());
                        }
                    } catch (Exception e) {
                    }
                    if (flowFlag) {
                        break;
                    }
                }
            } catch (InterruptedException e1) {
                this.logger.log(Level.WARNING, AgsadminLogCode.LOG_CONFIG_UDPATE_INTERRUPTED, e1);
            }
        }
    }

    /**
     * Changes the logger's LogConfig in place and pushes it to the log service MXBean found
     * through the etc directory. When the MXBean is unavailable, a SEVERE entry is logged and no
     * exception is thrown, but the in-memory LogConfig already holds the new settings.
     */
    public void updateStatConfigLocal(StatConfig statConfig)
            throws AdminException {
        try {
            LogConfig logConfig = this.logger.getConfig();

            logConfig.setStatConfig(statConfig);
            LogServiceMXBean logServiceProxy = LogService.getLogServiceMXBean(PathFinder.getEtcDir(false));
            if (logServiceProxy != null) {
                logServiceProxy.configure(logConfig);
                if (!Metric.flowFlag) {
                    return;
                }
            }
            this.logger.log(Level.SEVERE, AgsadminLogCode.LOG_SERVICE_INACCESSIBLE, new String[0]);
        } catch (AdminException e) {
            throw e;
        }
    }

    /**
     * Returns null when the site is not configured; in the task's call() that null leads to a
     * NullPointerException, which is recorded as the task's exception. The client is authenticated
     * with a fresh admin token from the config store.
     */
    private AdminClient createAdminClient(String machineName)
            throws Exception {
        AdminClient adminClient = null;
        SiteManager sm = SiteManager.getInstance();
        if (sm.isSiteConfigured()) {
            ServerMachine sMach = sm.getServerMachineManager().getServerMachine(machineName);
            adminClient = new AdminClient(sMach.getAdminURL(),
                    AdminTokenUtil.generateAdminToken(ConfigStoreFactory.getConfigStore()));
        }
        return adminClient;
    }

    /**
     * Uses the statistics directory from getStatConfig, or the default directory when that returns
     * null, and appends a fixed file name. Any failure to open the store becomes an unchecked
     * RuntimeException with a fixed message.
     */
    private StatisticsStore createStatisticsStore() {
        String defaultStatDir = StatConfig.defaultStatConfig(PathFinder.getDefaultStatsDir()).getStatisticsDir();
        StatConfig statConfig = getStatConfig();
        if (statConfig != null) {
            defaultStatDir = statConfig.getStatisticsDir();
        }
        try {
            StatisticsStore result = new StatisticsStore(defaultStatDir + File.separator + stringTable[26]);
            result.setLogger(this.logger);
            return result;
        } catch (Exception ex) {
            String message = stringTable[25];
            this.logger.debug(message);
            RuntimeException exc = new RuntimeException(message);
            throw exc;
        }
    }

    /**
     * Builds a report for the metric's window and merges data from the readers its metric types
     * select; any failure, including an unknown "since" value, is logged and rethrown as an
     * AdminException.
     */
    public MetricReport getMetricReport(Metric metric, Filter reportFilter)
            throws Exception {
        boolean flowFlag = Metric.flowFlag;
        try {
            Args.checkForNull(stringTable[9], metric);
            Args.checkForNull(stringTable[17], reportFilter);
            long end = 0L;
            MetricReport metricReport = null;
            // A sampling interval of 0 makes the division below throw ArithmeticException, which
            // the outer catch reports as an AdminException.
            int samplingIntervalInMinutes = getStatConfig().getSamplingInterval();
            long minuteToMillis = 60L * 1000L;
            long samplingIntervalInMillis = samplingIntervalInMinutes * 60000;
            long nowInMillis = System.currentTimeMillis();
            // Aligns the window end down to a whole sampling interval. Example: with a 5-minute
            // interval (300000 ms) and now = 1000123456 ms, 1000123456 / 300000 = 3333, so the end
            // is 3333 * 300000 = 999900000.
            long initialEndMinutesInMillis = (long) Math.floor(nowInMillis / samplingIntervalInMillis) * samplingIntervalInMillis;
            end = initialEndMinutesInMillis;
            int defaultMinuteFlush = 60;

            TimeSpan timeSpan;

            String since = metric.getSince();
            // Each preset ends at the aligned time and pairs a window length with a default bucket
            // size: 1 hour with 5 minutes, 1 day with 30, 7 days with 240, 30 days with 1440, and
            // 365 days with 10080. A null "since" throws NullPointerException here.
            if (since.equals(stringTable[12])) {
                defaultMinuteFlush = 5;
                timeSpan = new TimeSpan(end - 60L * minuteToMillis, end);
            } else if (since.equals(stringTable[22])) {
                defaultMinuteFlush = 30;
                timeSpan = new TimeSpan(end - 1L * 24L * 60L * minuteToMillis, end);
            } else if (since.equals(stringTable[24])) {
                defaultMinuteFlush = 240;
                timeSpan = new TimeSpan(end - 7L * (24L * 60L * minuteToMillis), end);
            } else if (since.equals(stringTable[13])) {
                defaultMinuteFlush = 1440;
                timeSpan = new TimeSpan(end - 30L * (24L * 60L * minuteToMillis), end);
            } else if (since.equals(stringTable[15])) {
                defaultMinuteFlush = 10080;
                timeSpan = new TimeSpan(end - 365L * (24L * 60L * minuteToMillis), end);
            } else if (since.equals(stringTable[10])) {
                // A custom range uses the metric's own from and to times, with no alignment to the
                // sampling interval.
                timeSpan = new TimeSpan(metric.getDateFrom(), metric.getDateTo());
                // Pick the aggregation interval from the length of the custom range.
                flushSelection:
                {
                    // The first threshold the range is shorter than decides the bucket size.
                    // Example: a 3-day range is not under 1 day but is under 7 days, so it gets
                    // 240 minutes. Ranges of 30 days or more get 10080.
                    if (timeSpan.size() < 1L * 60L * minuteToMillis) {
                        defaultMinuteFlush = 5;
                        if (!flowFlag) {
                            break flushSelection;
                        }
                    }
                    if (timeSpan.size() < 24L * 60L * minuteToMillis) {
                        defaultMinuteFlush = 30;
                        if (!flowFlag) {
                            break flushSelection;
                        }
                    }
                    if (timeSpan.size() < 7L * (24L * 60L * minuteToMillis)) {
                        defaultMinuteFlush = 240;
                        if (!flowFlag) {
                            break flushSelection;
                        }
                    }
                    if (timeSpan.size() < 30L * (24L * 60L * minuteToMillis)) {
                        defaultMinuteFlush = 1440;
                        if (!flowFlag) {
                            break flushSelection;
                        }
                    }
                    defaultMinuteFlush = 10080;
                }
            } else {
                throw new AdminException(new StringBuilder().append(stringTable[20]).append(metric.getMetricName()).append(stringTable[16]).toString());
            }
            // An aggregation interval of -1 keeps the derived bucket size; any other value
            // replaces it.
            int metricFlushInterval = metric.getAggregationInterval();

            if (metricFlushInterval != -1) {
                defaultMinuteFlush = metricFlushInterval;
            }
            // Buckets are never finer than the sampling interval: a derived 5 minutes with
            // 15-minute sampling becomes 15.
            if (defaultMinuteFlush < samplingIntervalInMinutes) {
                defaultMinuteFlush = samplingIntervalInMinutes;
            }
            TimeSpan[] timeSpans = timeSpan.splitByMinutes(defaultMinuteFlush);
            // The union of every query's resources and metric types drives the reader selection
            // below; duplicates across queries collapse in the sets.
            Set allResources = new HashSet();
            Set allMetricTypes = new HashSet();
            for (MetricQuery query : metric.getMetricQueries()) {
                String[] resources = query.resources;
                String[] metricTypes = query.metrictypes;

                allResources.addAll(Arrays.asList(resources));
                allMetricTypes.addAll(Arrays.asList(metricTypes));
                if (flowFlag) {
                    break;
                }
            }
            // This metric type asks for a single bucket covering the whole window instead of
            // per-interval buckets.
            if (allMetricTypes.contains(stringTable[18])) {
                timeSpans = new TimeSpan[]{timeSpan};
            }
            metricReport = new MetricReport(allResources, timeSpans, metric);
            StatisticsStore statisticsStore = createStatisticsStore();
            // Reads only usage files whose span overlaps the window; an empty machine-name filter
            // accepts every machine.
            if (hasUsageType(allMetricTypes)) {
                List<StatisticsReader> readers = (List<StatisticsReader>) (List) statisticsStore.getReaders(StatType.USAGE_STAT);
                for (StatisticsReader reader : readers) {
                    if (reader.getTimeSpan().overlaps(timeSpan)) {
                        if ((reportFilter.getMachineNames().isEmpty()) || (reportFilter.getMachineNames().contains(reader.getMachineName()))) {
                            HashMap resultMap = reader.getData(allResources, timeSpans);
                            if ((resultMap != null) || (flowFlag)) {
                                metricReport.addMachineData(resultMap);
                            }
                        }
                    }
                    if (flowFlag) {
                        break;
                    }
                }
            }
            // Instance statistics use the same overlap and machine filtering as usage statistics.
            if ((allMetricTypes.contains(stringTable[21])) || (allMetricTypes.contains(stringTable[6]))) {
                List<StatisticsReader> readers = (List<StatisticsReader>) (List) statisticsStore.getReaders(StatType.INSTANCE_STAT);
                for (StatisticsReader reader : readers) {
                    if (reader.getTimeSpan().overlaps(timeSpan)) {
                        if ((reportFilter.getMachineNames().isEmpty()) || (reportFilter.getMachineNames().contains(reader.getMachineName()))) {
                            HashMap resultMap = reader.getData(allResources, timeSpans);
                            if ((resultMap != null) || (flowFlag)) {
                                metricReport.addMachineData(resultMap);
                            }
                        }
                    }
                    if (flowFlag) {
                        break;
                    }
                }
            }
            // Lifecycle data is gathered only for resources with the given prefix; it is neither
            // limited to the window nor filtered by machine, and the report is sorted afterwards.
            if ((allMetricTypes.contains(stringTable[14])) || (allMetricTypes.contains(stringTable[7]))) {
                Set streamServices = new HashSet();
                for (String res : (Set<String>) allResources) {
                    if (res.startsWith(stringTable[19])) {
                        streamServices.add(res);
                    }
                    if (flowFlag) {
                        break;
                    }
                }
                if (streamServices.size() != 0) {
                    List<StatisticsReader> readers = (List<StatisticsReader>) (List) statisticsStore.getReaders(StatType.LIFECYCLE_STAT);
                    for (StatisticsReader reader : readers) {
                        HashMap resultMap = reader.getLifecycleData(streamServices);
                        if ((resultMap != null) || (flowFlag)) {
                            metricReport.addMachineLifecycleData(resultMap);
                        }
                        if (flowFlag) {
                            break;
                        }
                    }
                }
                metricReport.sort();
            }
            // This metric type must be the only type requested; mixing it with any other type
            // raises an AdminException.
            if (allMetricTypes.contains(stringTable[8])) {
                if (allMetricTypes.size() > 1) {
                    throw new AdminException(stringTable[5]);
                }
                Set geoStatsServices = new HashSet();
                for (String res : (Set<String>) allResources) {
                    if (res.startsWith(stringTable[23])) {
                        if (res.endsWith("")) {
                            geoStatsServices.add(res);
                        }
                    }
                    if (flowFlag) {
                        break;
                    }
                }
                if (geoStatsServices.size() != 0) {
                    List<StatisticsReader> readers = (List<StatisticsReader>) (List) statisticsStore.getReaders(StatType.LIFECYCLE_STAT);
                    for (StatisticsReader reader : readers) {
                        HashMap resultMap = reader.getLifecycleData(geoStatsServices);
                        if ((resultMap != null) || (flowFlag)) {
                            metricReport.addMachineLifecycleData(resultMap);
                        }
                        if (flowFlag) {
                            break;
                        }
                    }
                }
                metricReport.sort();
            }
            return metricReport;
        } catch (Exception e) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            this.logger.log(Level.WARNING, AgsadminLogCode.METRIC_GATHERING_FAILED.params(e.getMessage()), e);
            AdminException adminException = new AdminException(new StringBuilder().append(stringTable[11]).append(trace.toString()).toString(), e);
            throw adminException;
        }
    }

    /**
     * True as soon as any type name starts with the usage prefix; an empty set gives false.
     */
    private boolean hasUsageType(Set<String> metricTypes) {
        boolean flowFlag = Metric.flowFlag;
        for (String type : metricTypes) {
            if (type.startsWith(stringTable[3])) {
                return true;
            }
            if (flowFlag) {
                break;
            }
        }
        return false;
    }

    /**
     * Returns itself from call() so the caller can read the machine name and the recorded failure
     * once the Future completes; it uses the enclosing manager's logger and update methods.
     */
    private class StatConfigUpdateTask
            implements Callable<StatConfigUpdateTask> {

        private String machineName;
        private StatConfig statConfig;
        private Exception exception = null;
        private String localHostName;
        private static final String logPrefix;

        // Decodes the XOR-encoded log prefix.
        static {
            char[] chars = "".toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 58;
                        break;
                    case 1:
                        key = 121;
                        break;
                    case 2:
                        key = 31;
                        break;
                    case 3:
                        key = 117;
                        break;
                    default:
                        key = 75;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            logPrefix = new String(chars).intern();
        }

        /**
         * Keeps only the machine's name, not the ServerMachine object.
         */
        StatConfigUpdateTask(ServerMachine machine, StatConfig statConfig, String localHostName) {
            this.machineName = machine.getMachineName();
            this.statConfig = statConfig;
            this.localHostName = localHostName;
        }

        public Exception getException() {
            return this.exception;
        }

        /**
         * Failures are stored in the exception field instead of being thrown, so Future.get
         * returns normally and the caller decides how to report them. The local machine is updated
         * in-process and returns early; any other machine is updated through an admin client.
         */
        @Override
        public StatConfigUpdateTask call() {
            try {
                if (this.machineName.equalsIgnoreCase(this.localHostName)) {
                    MetricManager.this.updateStatConfigLocal(this.statConfig);
                    if (!Metric.flowFlag) {
                        return this;
                    }
                }
                MetricManager.this.logger.debug(logPrefix + this.machineName);
                AdminClient client = MetricManager.this.createAdminClient(this.machineName);
                client.updateStatsLocal(this.statConfig);
            } catch (Exception e) {
                this.exception = e;
            }
            return this;
        }
    }
}
