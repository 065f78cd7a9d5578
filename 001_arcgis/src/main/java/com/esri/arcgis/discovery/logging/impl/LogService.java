/*
 * Runs the logging service behind a JMX MXBean, writing formatted records to a per-process log
 * file and, for the SERVER type, gathering service statistics into a store on a timed schedule.
 * The constructor and configure() both go through initialize(), which loads or creates the JSON
 * config file, picks a logger, attaches a FileHandler, applies statistics settings and rewrites a
 * status header file. Two Timers drive background work: a one-shot flush task that reschedules
 * itself at each sampling boundary, and a daily history cleanup. Static helpers let other
 * processes reach the running service through a shared JMXConnector, get a proxy and subscribe to
 * its notifications.
 */
package com.esri.arcgis.discovery.logging.impl;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.Version;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.lock.filesystem.LockUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.statistics.IntervalTracker;
import com.esri.arcgis.discovery.statistics.ServiceStatistics;
import com.esri.arcgis.discovery.statistics.StatConfig;
import com.esri.arcgis.discovery.statistics.StatisticsAccumulator;
import com.esri.arcgis.discovery.statistics.StatisticsStore;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.JMXServerController;
import com.esri.arcgis.portal.util.ProcessUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.management.AttributeChangeNotification;
import javax.management.JMX;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

/**
 * Extends NotificationBroadcasterSupport so configuration changes and stop() can be sent as JMX
 * notifications to remote listeners.
 */
public class LogService extends NotificationBroadcasterSupport implements LogServiceMXBean
{

    public static final String NOTIFY_STOP = "";

    /**
     * Multiplier from the configured size in megabytes to the byte limit FileHandler expects, so 5
     * becomes 5 * 1048576 = 5242880 bytes.
     */
    private static final int BYTES_PER_MB = 1024 * 1024;

    public static final String LOG_CONFIG_FILE = "";

    private static final String SERVER_LOGGER_SUFFIX;

    private static final String PORTAL_LOGGER_SUFFIX;

    private static final String DEFAULT_LOGGER_SUFFIX;

    /**
     * Stays null until initialize() fills it with the local fully qualified host name; it becomes
     * a directory level of every log path and is stamped on each logged message.
     */
    private String machineName = null;

    private LogConfig config = null;

    private Logger logger = null;

    /**
     * Remains -1 until the first initialize(); later re-initializations keep the first value, so
     * the header always reports the original start.
     */
    private long startupTime = -1L;

    /**
     * Set once together with startupTime and used in the log file name, so re-initializing and
     * resetCurrentLog() return to the same file.
     */
    private String startupTimestamp = null;

    private String statusFilePath = null;

    /**
     * Increments with each notification sent, giving listeners an ordering across
     * configuration-change and stop notifications.
     */
    private int sequenceNumber = 0;

    /**
     * Static and shared by every caller of the static lookup methods; stop() clears it so the next
     * getConnection() opens a new connector.
     */
    private static JMXConnector jmxConnector = null;

    private boolean statsEnabled = false;

    /**
     * Holds the sampling interval and the next boundary time; the flush task waits for that
     * boundary, then advances it.
     */
    private IntervalTracker intervalTracker = new IntervalTracker();

    /**
     * Created lazily by applyStatConfig() and replaced only when the statistics directory changes,
     * after pending statistics are flushed to the old store.
     */
    private StatisticsStore statisticsStore = null;

    /**
     * A cancelled Timer cannot accept new tasks, so every reschedule cancels this one and creates
     * a new Timer.
     */
    private Timer statsFlushTimer = null;

    private Timer historyCleanupTimer = null;

    /**
     * Collects statistics between flushes; flushStatistics() copies its content to the store and
     * then resets it.
     */
    private StatisticsAccumulator statisticsAccumulator = new StatisticsAccumulator();

    private String configFilePath = null;

    private String defaultLogHomeDir = null;

    private String defaultStatsDir = null;

    private LogServiceType serviceType = null;

    /**
     * Filled once in the static block with 53 entries; the rest of the class reads its strings
     * only through fixed indices into this array.
     */
    private static final String[] decodedStrings;

    static
    {
        // One key serves every constant of the outer class; the nested tasks use keys of their
        // own.
        int[] key = {31, 111, 11, 117, 60};
        PORTAL_LOGGER_SUFFIX = decode("", key);
        SERVER_LOGGER_SUFFIX = decode("", key);
        DEFAULT_LOGGER_SUFFIX = decode("", key);
        String[] encoded = new String[] {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", ""};
        // The loop reads encoded by the same index, so encoded must hold at least 53 entries or
        // class loading fails with an index exception.
        String[] strings = new String[53];
        for (int index = 0; index < strings.length; index++)
        {
            strings[index] = decode(encoded[index], key);
        }
        decodedStrings = strings;
    }

    // Recovers a string constant masked by XOR with a repeating key.
    private static String decode(String encoded, int[] key)
    {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++)
        {
            // The key repeats with period key.length, so with a five-entry key the character at
            // index 7 is XORed with key[7 % 5] = key[2].
            chars[index] = (char) (chars[index] ^ key[index % key.length]);
        }
        return new String(chars).intern();
    }

    /**
     * Only the config path and default log home are null-checked; a null machineName is resolved
     * later by initialize(), and defaultStatsDir is read only when no statistics configuration
     * exists.
     */
    public LogService(String logConfigFilePath, String defaultLogHomeDir, String defaultStatsDir, String machineName, LogServiceType serviceType)
    {
        // The executor makes sendNotification() hand delivery to pool threads, so listeners run
        // asynchronously and do not block configure() or stop().
        super(Executors.newCachedThreadPool());
        Args.checkForNull(decodedStrings[30], logConfigFilePath);
        Args.checkForNull(decodedStrings[31], defaultLogHomeDir);
        this.configFilePath = logConfigFilePath;
        this.defaultLogHomeDir = defaultLogHomeDir;
        this.defaultStatsDir = defaultStatsDir;
        this.machineName = machineName;
        this.serviceType = serviceType;
        // Loads the configuration, opens the log file and, for SERVER, starts the statistics
        // timers before the object is returned.
        initialize();
    }

    /**
     * Persists the new configuration, then picks between a full re-initialization and an in-place
     * update, and finally notifies listeners with both the old and the resulting config. Any
     * failure is wrapped in a RuntimeException.
     */
    @Override
    public void configure(LogConfig configuration)
    {
        try
        {
            LogConfig oldConfig = config;
            // Writing the file first matters because initialize() reloads the configuration from
            // this file rather than from the argument.
            LockUtil.lockAndWriteFile(configuration.toJSON().toString(2), configFilePath);
            boolean startupLogReset = false;
            // A changed log directory (compared ignoring case) or file size requires new handlers;
            // for SERVER so do a changed error-report count, a machine name no longer matching the
            // host, or a changed statistics configuration.
            if (!oldConfig.getLogDir().equalsIgnoreCase(configuration.getLogDir()) || oldConfig.getMaxLogFileSize() != configuration.getMaxLogFileSize()
                    || serviceType == LogServiceType.SERVER && (oldConfig.getMaxErrReportFileCount() != configuration.getMaxErrReportFileCount()
                            || !machineName.equalsIgnoreCase(IPUtil.getFQLocalHost()) || statConfigChanged(configuration, oldConfig)))
            {
                initialize();
                startupLogReset = true;
            }
            // Without re-initialization the new config is stored in every branch; only a changed
            // level also touches the live logger, since age and metering settings are read from
            // config when needed.
            if (!startupLogReset)
            {
                if (oldConfig.getLogLevel() != configuration.getLogLevel())
                {
                    logger.setLevel(toJavaLevel(configuration.getLogLevel()));
                    this.config = configuration;
                } 
                else if (oldConfig.getMaxLogFileAge() != configuration.getMaxLogFileAge())
                {
                    this.config = configuration;
                } 
                else if (serviceType == LogServiceType.SERVER && oldConfig.isUsageMeteringEnabled() != configuration.isUsageMeteringEnabled())
                {
                    this.config = configuration;
                }
                else
                {
                    this.config = configuration;
                }
            }
            // License info that appears for the first time is copied into the active config and
            // the status header is rewritten to show it.
            if (oldConfig.getLicenseInfo() == null && configuration != null)
            {
                if (configuration.getLicenseInfo() != null)
                {
                    this.config.setLicenseInfo(configuration.getLicenseInfo());
                    writeLogHeader();
                }
            }
            // The notification carries oldConfig and this.config, which after re-initialization is
            // the copy reloaded from the file.
            sendNotification(new AttributeChangeNotification(this, sequenceNumber++, System.currentTimeMillis(), decodedStrings[35], decodedStrings[36], decodedStrings[37],
                    oldConfig, this.config));
        } 
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns true only when the first argument has a StatConfig and the second has none or an
     * unequal one; if the first has none the result is false. configure() passes the new config
     * first, so removing statistics settings from a config that had them counts as no change.
     */
    private boolean statConfigChanged(LogConfig config, LogConfig newConfig)
    {
        if (config.getStatConfig() != null)
        {
            StatConfig statConfig = newConfig.getStatConfig();
            if (statConfig == null)
            {
                return true;
            }
            if (!config.getStatConfig().equals(statConfig))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public LogConfig getConfiguration()
    {
        return this.config;
    }

    @Override
    public long getStartupTime()
    {
        return startupTime;
    }

    /**
     * Formats and writes the message only when the logger accepts its level, and returns the
     * configured threshold in either case so callers can learn the current level.
     */
    @Override
    public Level log(LogMessage msg)
    {
        java.util.logging.Level logLevel = toJavaLevel(msg.getLevel());
        if (logger.isLoggable(logLevel))
        {
            // The machine name is set only on messages that will be written, so rejected messages
            // are left unchanged.
            msg.setMachine(machineName);
            final LogRecord record = new LogRecord(logLevel, msg.toString());
            logger.log(record);
        }
        return config.getLogLevel();
    }

    /**
     * Sends the stop notification before closing handlers and cancelling timers, so listeners hear
     * of the stop while the service is still set up.
     */
    @Override
    public void stop()
    {
        Object objName;
        try
        {
            objName = getMBeanName();
        } 
        catch (MalformedObjectNameException e)
        {
            // A malformed MBean name does not block the stop; the service object itself becomes
            // the notification source.
            objName = this;
        }
        sendNotification(new Notification(decodedStrings[32], objName, sequenceNumber++));
        closeHandlers();
        if (statsFlushTimer != null)
        {
            statsFlushTimer.cancel();
        }
        if (historyCleanupTimer != null)
        {
            historyCleanupTimer.cancel();
        }
        // Clearing the shared connector forces the next static lookup to reconnect instead of
        // reusing a stale connection.
        jmxConnector = null;
    }

    /**
     * Reopens the current log file without appending, which deletes that log's earlier files
     * first; for a service type other than SERVER or PORTAL no handler is re-added and records are
     * discarded.
     */
    @Override
    public void resetCurrentLog() throws Exception
    {
        try
        {
            closeHandlers();
            switch (serviceType)
            {
                case SERVER:
                    addFileHandler(getServerLogFile(startupTimestamp), false);
                    break;
                case PORTAL:
                    addFileHandler(getPortalLogFile(startupTimestamp), false);
                    break;
            }
        } 
        catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * Advertises a single notification type, carried as AttributeChangeNotification.
     */
    @Override
    public MBeanNotificationInfo[] getNotificationInfo()
    {
        String[] types = new String[] {decodedStrings[38]};
        String name = AttributeChangeNotification.class.getName();
        String description = decodedStrings[39];
        MBeanNotificationInfo info = new MBeanNotificationInfo(types, name, description);
        return new MBeanNotificationInfo[] {info};
    }

    /**
     * Holding the object monitor keeps a batch from interleaving with flushStatistics(), which
     * takes the same monitor.
     */
    @Override
    public synchronized void addStatistics(List<ServiceStatistics> statsList)
    {
        for (ServiceStatistics sStats : statsList)
        {
            addStats(sStats);
        }
    }

    /**
     * Does not take the monitor itself; only calls made through addStatistics() are ordered with a
     * flush.
     */
    public void addStats(ServiceStatistics sStats)
    {
        statisticsAccumulator.addStats(sStats);
    }

    public static LogServiceMXBean getLogServiceMXBean(String etcDir)
    {
        return getLogServiceMXBean(null, etcDir);
    }

    /**
     * Returns a proxy to the running service, or null when any step fails; a non-null listener is
     * registered both for the MBean's notifications and for connection events of the shared
     * connector.
     */
    public static LogServiceMXBean getLogServiceMXBean(NotificationListener listener, String etcDir)
    {
        try
        {
            MBeanServerConnection connection = getConnection(etcDir);
            ObjectName mbeanName = getMBeanName();
            // Creating the proxy does not contact the server, so failures only surface at the
            // first remote call.
            LogServiceMXBean bean = JMX.newMXBeanProxy(connection, mbeanName, LogServiceMXBean.class);
            try
            {
                if (listener != null)
                {
                    connection.addNotificationListener(mbeanName, listener, null, null);
                    jmxConnector.addConnectionNotificationListener(listener, null, null);
                }
            } 
            catch (Exception e)
            {
                throw e;
            }
            // This round trip proves the MBean is registered and reachable; if it throws, the
            // catch below makes the method return null.
            bean.getStartupTime();
            return bean;
        } 
        catch (Exception e)
        {
        }
        return null;
    }

    public static void removeLogServiceListener(NotificationListener listener, String etcDir)
    {
        try
        {
            MBeanServerConnection connection = getConnection(etcDir);
            ObjectName mbeanName = getMBeanName();
            connection.removeNotificationListener(mbeanName, listener);
        } 
        catch (Exception e)
        {
        }
    }

    /**
     * The name is built from this class's name, so the service and its clients agree on it without
     * shared configuration.
     */
    private static ObjectName getMBeanName() throws MalformedObjectNameException
    {
        return new ObjectName(LogService.class.getName() + decodedStrings[25]);
    }

    /**
     * Opens the shared connector lazily; if the cached connector fails with an IOException it
     * reconnects once, and a second failure propagates to the caller.
     */
    private static MBeanServerConnection getConnection(String etcDir) throws Exception
    {
        if (jmxConnector == null)
        {
            jmxConnector = JMXServerController.getJMXConnector(etcDir);
        }
        if (jmxConnector == null)
        {
            throw new Exception(CommonLogCode.JMX_CONNECTION_FAILED.message());
        }
        try
        {
            return jmxConnector.getMBeanServerConnection();
        } 
        catch (IOException ex)
        {
            jmxConnector = JMXServerController.getJMXConnector(etcDir);
            return jmxConnector.getMBeanServerConnection();
        }
    }

    /**
     * Each handler is removed before closing, so no record is sent to a closed handler and
     * re-initialization never leaves duplicate handlers.
     */
    private void closeHandlers()
    {
        Handler[] handlers = logger.getHandlers();
        for (Handler handler : handlers)
        {
            logger.removeHandler(handler);
            handler.close();
        }
    }

    @Override
    public String getStartupTimestamp()
    {
        return startupTimestamp;
    }

    /**
     * Maps service levels to java.util.logging levels: DEBUG to FINEST, VERBOSE to FINER, and
     * FINE, INFO, WARNING, SEVERE and OFF to their namesakes. A value outside the switch falls
     * back to WARNING, and a null level makes the switch throw NullPointerException.
     */
    private java.util.logging.Level toJavaLevel(Level logLevel)
    {
        try
        {
            switch (logLevel)
            {
                case DEBUG:
                    return java.util.logging.Level.FINEST;
                case INFO:
                    return java.util.logging.Level.INFO;
                case OFF:
                    return java.util.logging.Level.OFF;
                case SEVERE:
                    return java.util.logging.Level.SEVERE;
                case WARNING:
                    return java.util.logging.Level.WARNING;
                case FINE:
                    return java.util.logging.Level.FINE;
                case VERBOSE:
                    return java.util.logging.Level.FINER;
            }
        } 
        catch (RuntimeException e)
        {
            throw e;
        }
        return java.util.logging.Level.WARNING;
    }

    /**
     * Synchronized because configure() can re-run it while the constructor's run or the timers are
     * active; every step is wrapped so any failure becomes a RuntimeException.
     */
    private synchronized void initialize()
    {
        try
        {
            if (machineName == null)
            {
                machineName = IPUtil.getFQLocalHost();
            }
            String logFilePath = "";
            // The stored config is used only when the file could be read; otherwise a default
            // config with the default log home is created and written back, so the next reload
            // finds it.
            String configJson = LockUtil.lockAndReadFileAsString(configFilePath);
            if (configJson != null && !LogConfig.keyNames[17].isEmpty())
            {
                config = LogConfig.fromJSONString(configJson);
            } 
            else
            {
                config = new LogConfig();
                config.setLogDir(defaultLogHomeDir);
                LockUtil.lockAndWriteFile(config.toJSON().toString(2), configFilePath);
            }
            // The timestamp is chosen only on the first run, so later re-initializations reopen
            // the same file name with append set.
            if (startupTimestamp == null)
            {
                startupTime = System.currentTimeMillis();
                startupTimestamp = new SimpleDateFormat(decodedStrings[43]).format(new Date());
            }
            // a hidden logger name ("") would be the JDK's root logger: this service keeps a logger of its own
            switch (serviceType)
            {
                case SERVER:
                    logger = decodedStrings[44].isEmpty() ? (logger != null ? logger : Logger.getAnonymousLogger()) : Logger.getLogger(decodedStrings[44]);
                    logFilePath = getServerLogFile(startupTimestamp);
                    break;
                case PORTAL:
                    logger = decodedStrings[42].isEmpty() ? (logger != null ? logger : Logger.getAnonymousLogger()) : Logger.getLogger(decodedStrings[42]);
                    logFilePath = getPortalLogFile(startupTimestamp);
                    break;
            }
            // Handlers from an earlier run are removed before the new one is added, so records are
            // not written twice.
            closeHandlers();
            // Records are kept out of parent handlers, so they go only to this service's file
            // handler.
            logger.setUseParentHandlers(false);
            java.util.logging.Level javaLogLevel = toJavaLevel(config.getLogLevel());
            logger.setLevel(javaLogLevel);
            // Appending keeps records from before a re-initialization in the same file.
            addFileHandler(logFilePath, true);
            // Statistics timers run only for SERVER; other types log without statistics.
            if (serviceType == LogServiceType.SERVER)
            {
                applyStatConfig(config.getStatConfig());
            }
            writeLogHeader();
        } 
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Applies sampling and storage settings, falling back to defaults built from defaultStatsDir
     * when the config has none. It always reschedules the flush timer, and starts history cleanup
     * only while statistics are enabled.
     */
    private void applyStatConfig(StatConfig config) throws Exception
    {
        if (config == null)
        {
            config = StatConfig.defaultStatConfig(defaultStatsDir);
        }
        try
        {
            statsEnabled = config.getStatsEnabled();
            intervalTracker.setInterval(config.getSamplingInterval(), TimeUnit.MINUTES);
            // The store is created only once here; a later change of directory is handled by the
            // check below.
            if (statisticsStore == null)
            {
                statisticsStore = new StatisticsStore(config.getStatisticsDir() + File.separator + decodedStrings[51]);
            }
        } 
        catch (Exception e)
        {
            throw e;
        }
        try
        {
            {
                if (config.getStatisticsDir() != null)
                {
                    if (!(config.getStatisticsDir() + File.separator + decodedStrings[52]).equals(statisticsStore.getPath()))
                    {
                        // Pending statistics go to the old store before the switch, so samples
                        // gathered under the previous directory are not lost.
                        flushStatistics();
                        statisticsStore = new StatisticsStore(config.getStatisticsDir() + File.separator + decodedStrings[50]);
                    }
                }
            }
        } 
        catch (Exception e)
        {
            throw e;
        }
        LogMessage logMessage = new LogMessage();
        try
        {
            {
                logMessage.setMessage(decodedStrings[49]);
                logMessage.setLevel(Level.DEBUG);
                logMessage.setCode(9999L);
                log(logMessage);
            }
        } 
        catch (Exception e)
        {
            throw e;
        }
        // Scheduled even when statistics are disabled, so the interval boundary keeps advancing.
        scheduleStatsFlush();
        if (statsEnabled)
        {
            scheduleHistoryCleanup(config);
        }
    }

    /**
     * The list is copied before the accumulator is reset, so the writer gets a snapshot labelled
     * with the next interval time; nothing happens before a store exists.
     */
    public synchronized void flushStatistics()
    {
        if (statisticsStore != null)
        {
            statisticsStore.getWriter().write(intervalTracker.getNextIntervalTime(), new ArrayList<ServiceStatistics>(statisticsAccumulator.getStatistics()));
            statisticsAccumulator.resetStatistics();
        }
    }

    /**
     * Replaces any earlier cleanup timer; a positive maxHistory starts cleanup, while zero or less
     * only logs that cleanup is off.
     */
    private void scheduleHistoryCleanup(StatConfig config)
    {
        try
        {
            {
                if (historyCleanupTimer != null)
                {
                    historyCleanupTimer.cancel();
                    historyCleanupTimer = null;
                }
            }
        } 
        catch (RuntimeException e)
        {
            throw e;
        }
        if (config.getMaxHistory() > 0)
        {
            LogMessage logMessage = new LogMessage();
            logMessage.setMessage(decodedStrings[27] + config.getMaxHistory() + decodedStrings[28]);
            logMessage.setLevel(Level.DEBUG);
            logMessage.setCode(9999L);
            log(logMessage);
            historyCleanupTimer = new Timer(decodedStrings[26]);
            Calendar c = Calendar.getInstance();
            // The first cleanup runs two minutes after configuration; each run then schedules the
            // next for early the following day.
            c.add(Calendar.MINUTE, 2);
            historyCleanupTimer.schedule(new LogCleanupTask(config.getMaxHistory()), c.getTime());
        } 
        else
        {
            LogMessage logMessage = new LogMessage();
            logMessage.setMessage(decodedStrings[29]);
            logMessage.setLevel(Level.DEBUG);
            logMessage.setCode(9999L);
            log(logMessage);
        }
    }

    /**
     * Cancels any earlier flush timer and schedules one flush at the tracker's next boundary; a
     * boundary already in the past makes the Timer run it at once.
     */
    private void scheduleStatsFlush()
    {
        try
        {
            {
                if (statsFlushTimer != null)
                {
                    statsFlushTimer.cancel();
                    statsFlushTimer = null;
                }
            }
        } 
        catch (RuntimeException e)
        {
            throw e;
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(intervalTracker.getNextIntervalTime());
        LogMessage logMessage = new LogMessage();
        logMessage.setMessage(decodedStrings[45] + intervalTracker.getNextIntervalTime());
        logMessage.setLevel(Level.DEBUG);
        logMessage.setCode(9999L);
        log(logMessage);
        // A new Timer is needed because a cancelled Timer cannot take tasks; the task reschedules
        // itself on this field.
        statsFlushTimer = new Timer(decodedStrings[46]);
        statsFlushTimer.schedule(new StatisticsFlushTask(), c.getTime());
    }

    /**
     * Deletes stored statistics older than maxHistory, then schedules a fresh copy of itself on
     * historyCleanupTimer, because a TimerTask instance can be scheduled only once.
     */
    private class LogCleanupTask extends TimerTask
    {

        private int maxHistory;

        private static final String[] cleanupStrings;

        static
        {
            int[] key = {40, 90, 62, 29, 57};
            cleanupStrings = new String[] {decode("", key), decode("", key), decode("", key)};
        }

        public LogCleanupTask(int maxHistory)
        {
            this.maxHistory = maxHistory;
        }

        @Override
        public void run()
        {
            try
            {
                LogMessage logMessage = new LogMessage();
                logMessage.setMessage(cleanupStrings[2]);
                logMessage.setLevel(Level.DEBUG);
                logMessage.setCode(9999L);
                log(logMessage);
                // The compactor is chosen by the current host name, which may differ from
                // machineName when that was passed in.
                statisticsStore.getCompactorFor(IPUtil.getFQLocalHost()).deleteOlderThan(maxHistory);
            } 
            catch (Exception e)
            {
                LogMessage logMessage = new LogMessage();
                logMessage.setMessage(cleanupStrings[0] + e.getMessage());
                logMessage.setLevel(Level.DEBUG);
                logMessage.setCode(9999L);
                log(logMessage);
            }
            // Rescheduling happens even after a failed delete, so one error does not end cleanup.
            Calendar nextCleanupTime = getNextCleanupTime();
            LogMessage logMessage = new LogMessage();
            logMessage.setMessage(cleanupStrings[1] + new SimpleDateFormat().format(nextCleanupTime.getTime()));
            logMessage.setLevel(Level.DEBUG);
            logMessage.setCode(9999L);
            log(logMessage);
            historyCleanupTimer.schedule(new LogCleanupTask(maxHistory), nextCleanupTime.getTime());
        }

        /**
         * Calendar fields 11, 12 and 5 are HOUR_OF_DAY, MINUTE and DAY_OF_MONTH, giving 00:05 on
         * the next day; a run at 14:30 on a Monday schedules Tuesday 00:05. Seconds and
         * milliseconds keep their current values.
         */
        private Calendar getNextCleanupTime()
        {
            Calendar now = Calendar.getInstance();
            now.set(11, 0);
            now.set(12, 5);
            now.add(5, 1);
            return now;
        }
    }

    /**
     * Flushes statistics at each sampling boundary, then advances the boundary and schedules a new
     * instance of itself on statsFlushTimer.
     */
    private class StatisticsFlushTask extends TimerTask
    {

        private static final String[] flushStrings;

        static
        {
            int[] key = {105, 39, 39, 121, 22};
            flushStrings = new String[] {decode("", key), decode("", key), decode("", key)};
        }

        @Override
        public void run()
        {
            try
            {
                // Polls in 10 ms steps until the clock reaches the boundary, so a flush never
                // lands before the interval it labels.
                while (System.currentTimeMillis() < intervalTracker.getNextIntervalTime())
                {
                    Thread.sleep(10L);
                }
                flushStatistics();
            } 
            catch (Exception e)
            {
                LogMessage lm = new LogMessage();
                lm.setMessage(flushStrings[1] + e.getMessage());
                lm.setLevel(Level.DEBUG);
                lm.setCode(9999L);
                log(lm);
            }
            // Reached even when the flush failed, so the schedule keeps moving forward.
            intervalTracker.advanceIntervalTime();
            try
            {
                LogMessage lm = new LogMessage();
                lm.setMessage(flushStrings[0] + intervalTracker.getNextIntervalTime());
                lm.setLevel(Level.DEBUG);
                lm.setCode(9999L);
                log(lm);
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(intervalTracker.getNextIntervalTime());
                // A failure here, for example on a cancelled timer, is only logged, which ends the
                // flush cycle until the schedule is set up again.
                statsFlushTimer.schedule(new StatisticsFlushTask(), c.getTime());
            } 
            catch (Exception e)
            {
                LogMessage lm = new LogMessage();
                lm.setMessage(flushStrings[2] + e.getMessage());
                lm.setLevel(Level.DEBUG);
                lm.setCode(9999L);
                log(lm);
            }
        }
    }

    /**
     * Builds the SERVER log path under config.getLogDir() followed directly by the machine name,
     * so the log directory needs a trailing separator to become its own level; mkdirs() creates
     * missing directories.
     */
    private String getServerLogFile(String timestamp)
    {
        String serverLogDir = config.getLogDir() + machineName + File.separator + decodedStrings[34];
        new File(serverLogDir).mkdirs();
        // The file name combines the startup timestamp, the process id and 0, so each process
        // writes its own file.
        return serverLogDir + File.separator + String.format(decodedStrings[33], timestamp, ProcessUtil.getProcessID(), 0);
    }

    private String getPortalLogFile(String timestamp)
    {
        String portalLogDir = config.getLogDir() + machineName + File.separator + decodedStrings[40];
        new File(portalLogDir).mkdirs();
        return portalLogDir + File.separator + String.format(decodedStrings[41], timestamp, ProcessUtil.getProcessID(), 0);
    }

    /**
     * Adds a size-limited FileHandler for the given path; when append is false, files in the same
     * directory matching the file's label are deleted before the handler opens.
     */
    private void addFileHandler(String serverLogFile, boolean append) throws IOException, UnsupportedEncodingException
    {
        // Without appending, the earlier files of this log are removed first.
        if (!append)
        {
            int lastSeperator = serverLogFile.lastIndexOf(File.separator);
            String logDirPath = serverLogFile.substring(0, lastSeperator);
            // The label is the file name with one fixed fragment removed, so it matches the log's
            // earlier files as well.
            String logFileLabel = serverLogFile.substring(lastSeperator + 1).replace(decodedStrings[47], "");
            File logDir = new File(logDirPath);
            Iterator<?> oldFiles = FileUtil.findFiles(logDir, logFileLabel).iterator();
            while (oldFiles.hasNext())
            {
                File file = (File) oldFiles.next();
                if (file.exists())
                {
                    file.delete();
                }
            }
        }
        // The handler keeps up to 1000 files of at most maxLogFileSize megabytes each; the byte
        // product is an int, so sizes up to 2047 MB fit.
        FileHandler fileHandler = new FileHandler(serverLogFile, this.config.getMaxLogFileSize() * BYTES_PER_MB, 1000, append);
        fileHandler.setFormatter(new AGSFormatter());
        fileHandler.setEncoding(decodedStrings[48].isEmpty() ? null : decodedStrings[48]);
        logger.addHandler(fileHandler);
    }

    /**
     * Rewrites the status file from scratch with startup, environment, license and, for SERVER,
     * statistics settings. IOExceptions are swallowed, so a failed header never stops logging, and
     * the writer is always closed in finally.
     */
    private void writeLogHeader()
    {
        FileWriter writer = null;
        try
        {
            // The status file sits in the same machine directory as the log subdirectories, and
            // the path is kept in statusFilePath.
            statusFilePath = config.getLogDir() + machineName + File.separator + decodedStrings[21];
            File statusFile = new File(statusFilePath);
            if (statusFile.exists())
            {
                statusFile.delete();
            }
            writer = new FileWriter(statusFile);
            switch (serviceType)
            {
                case SERVER:
                    writer.write(decodedStrings[17]);
                    writer.write(decodedStrings[18] + new Date(startupTime).toString() + "\n");
                    writer.write(String.format(decodedStrings[10], decodedStrings[0], Version.BUILD));
                    break;
                case PORTAL:
                    writer.write(decodedStrings[22]);
                    writer.write(decodedStrings[7] + new Date(startupTime).toString() + "\n");
                    break;
            }
            writer.write(String.format(decodedStrings[1], decodedStrings[9].isEmpty() ? null : System.getProperty(decodedStrings[9]),
                    decodedStrings[13].isEmpty() ? null : System.getProperty(decodedStrings[13]), decodedStrings[11].isEmpty() ? null : System.getProperty(decodedStrings[11])));
            writer.write(decodedStrings[2] + Runtime.getRuntime().availableProcessors() + "\n");
            writer.write(decodedStrings[3] + Runtime.getRuntime().maxMemory() + "\n");
            // License details are printed only when the license JSON has the expected nested
            // object; missing fields come out as empty strings from optString.
            if (config.getLicenseInfo() != null)
            {
                writer.write(decodedStrings[14]);
                JSONObject json = new JSONObject(config.getLicenseInfo());
                JSONObject licenseFile = json.optJSONObject(decodedStrings[16]);
                if (licenseFile != null)
                {
                    String code = licenseFile.optString(decodedStrings[15]);
                    String level = licenseFile.optString(decodedStrings[19]);
                    String version = licenseFile.optString(decodedStrings[6]);
                    writer.write(String.format(decodedStrings[20], code, level, version));
                }
            }
            try
            {
                {
                    if (serviceType == LogServiceType.SERVER)
                    {
                        if (config.getStatConfig() != null)
                        {
                            writer.write(decodedStrings[8]);
                            StatConfig statConfig = config.getStatConfig();
                            try
                            {
                                writer.write(decodedStrings[12] + statConfig.getStatsEnabled() + "\n");
                                writer.write(decodedStrings[24] + statConfig.getSamplingInterval() + "\n");
                                writer.write(decodedStrings[5] + statConfig.getMaxHistory() + "\n");
                            } 
                            catch (IOException e)
                            {
                                throw e;
                            }
                        } else
                        {
                            writer.write(decodedStrings[23]);
                        }
                    }
                }
            } 
            catch (IOException e)
            {
                throw e;
            }
            writer.write(decodedStrings[4]);
        } 
        catch (IOException e)
        {
        } 
        finally
        {
            // Close errors are ignored, and a writer that never opened is skipped.
            try
            {
                {
                    if (writer != null)
                    {
                        try
                        {
                            writer.close();
                        } 
                        catch (IOException ex)
                        {
                        }
                    }
                }
            } 
            catch (RuntimeException e)
            {
                throw e;
            }
        }
    }

}
