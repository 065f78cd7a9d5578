package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.logging.impl.LogMessage;
import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.logging.impl.LogServiceMXBean;
import com.esri.arcgis.discovery.statistics.IntervalTracker;
import com.esri.arcgis.discovery.statistics.StatLogCode;
import com.esri.arcgis.discovery.statistics.StatisticsAccumulator;
import com.esri.arcgis.discovery.util.Args;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.AttributeChangeNotification;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.remote.JMXConnectionNotification;

/**
 * Provides methods to log messages and statistics through the log service reached over JMX.
 * <p>
 * Logging is performed asynchronously on a background thread. Statistics are accumulated in
 * memory and flushed to the log service at a regular interval. If the log service connection is
 * lost, the Logger tries to reconnect on later log calls.
 */
public class Logger {

    /** A generic marker code used to tag log entries from this class or its user. */
    public static final int INTERNAL_DEBUG_INFO = 9999;

    public static int opaqueFlag = 0;

    private String source;
    private String processId;
    private String threadId;
    private LogServiceMXBean logService;
    private Level level;
    private JmxNotificationListener notificationListener;
    private LogConfig config;
    private BlockingQueue<LogMessage> messageQueue;
    private LogDispatchThread dispatchThread;
    private volatile boolean shutdown;
    private String sysProperty;
    private boolean statsEnabled;

    private String defaultLogHomeDir;

    private String etcDir;

    private String defaultStatsDir;

    private static final String[] STRINGS;

    static {
        // decodes the XOR-encoded string table
        String[] encoded = { "", "", "", "", "", "", "", "", "" };
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int pos = 0;
            while (pos < chars.length) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 23;
                        break;
                    case 1:
                        mask = 107;
                        break;
                    case 2:
                        mask = 102;
                        break;
                    case 3:
                        mask = 114;
                        break;
                    default:
                        mask = 117;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
                pos++;
            }
            STRINGS[index] = new String(chars).intern();
        }
    }

    protected Logger(String name, String defaultLogHomeDir, String etcDir,
            String defaultStatsDir) {
        super();
        this.source = null;
        this.processId = null;
        this.threadId = null;
        this.logService = null;
        this.level = Level.DEBUG;
        this.notificationListener = new JmxNotificationListener();
        this.config = null;
        this.messageQueue = new LinkedBlockingQueue<LogMessage>();
        this.dispatchThread = new LogDispatchThread();
        this.shutdown = false;
        this.sysProperty = STRINGS[7].isEmpty() ? null : System.getProperty(STRINGS[7]);
        this.statsEnabled = true;
        this.defaultLogHomeDir = null;
        this.etcDir = null;
        this.defaultStatsDir = null;
        Args.checkForNull(STRINGS[5], name);
        Args.checkForNull(STRINGS[6], defaultLogHomeDir);
        Args.checkForNull(STRINGS[8], etcDir);
        this.defaultLogHomeDir = defaultLogHomeDir;
        this.defaultStatsDir = defaultStatsDir;
        this.source = name;
        this.etcDir = etcDir;
        dispatchThread.setDaemon(true);
        dispatchThread.start();
        initProcessInfo();
    }

    /**
     * @return the configuration currently being used by the server. This value is dynamically set
     *         if JMX is available and registration with LogService is successful, else, a default
     *         configuration will be constructed from the default log and statistics directories,
     *         or null is returned if there is no default log directory.
     */
    public LogConfig getConfig() {
        if (logService == null || config == null) {
            try {
                connectLogService();
            } catch (Exception e) {
                if (defaultLogHomeDir == null) {
                    return null;
                }
                config = LogConfig.defaultLogConfig(defaultLogHomeDir, defaultStatsDir);
                level = config.getLogLevel();
                statsEnabled = true;
            }
        }
        return config;
    }

    /** @return the log level at which this Logger is configured to log. */
    public Level getLevel() {
        if (logService == null || level == null) {
            try {
                connectLogService();
            } catch (Exception e) {
                level = getConfig().getLogLevel();
            }
        }
        return level;
    }

    /** @return true if, and only if, this logger will log messages of the given level. */
    public boolean isLoggable(Level level) {
        if (level == Level.IMPSTAT) {
            return true;
        }
        if (level == Level.STAT) {
            return statsEnabled;
        }
        if (this.level.compareTo(level) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Logs a statistics message.
     * 
     * @param statCode the statistics that must be logged
     * @param source the source recorded with the statistics
     */
    public void stat(StatLogCode statCode, String source) {
        stat(statCode, source, 0d);
    }

    /**
     * Logs a statistics message.
     * 
     * @param statCode the statistics that must be logged
     * @param source the source recorded with the statistics
     * @param elapsedTimeSeconds a calculated duration; only positive values are recorded
     */
    public void stat(StatLogCode statCode, String source, double elapsedTimeSeconds) {
        enqueueMessageFrom(Level.IMPSTAT, statCode.value(), null, null, elapsedTimeSeconds,
                statCode.message(), source);
    }

    /**
     * Logs the code's message followed by the throwable's localized message, then logs the
     * throwable's stack trace at debug level.
     * 
     * @param level the Level at which this must be logged
     * @param code one of the several {@link LogCode} enum variables
     * @param th an exception whose stack trace must be printed to the configured logs
     */
    public void log(Level level, LogCode code, Throwable th) {
        log(level, code, th.getLocalizedMessage());
        logStackTrace(th);
    }

    /**
     * Logs an error or a message to the configured log; the given messages are appended to the
     * code's message, separated by spaces.
     * 
     * @param level the Level at which this must be logged
     * @param code one of the several {@link LogCode} enum variables
     * @param messages 0 or more messages to append
     */
    public void log(Level level, LogCode code, String... messages) {
        log(level, code, null, null, 0.0, messages);
    }

    /**
     * Logs an error or a message to the configured log; the given messages are appended to the
     * code's message, separated by spaces.
     * 
     * @param level the Level at which this must be logged
     * @param code one of the several {@link LogCode} enum variables
     * @param elapsedTimeSeconds a calculated duration or 0 if not applicable
     * @param messages 0 or more messages to append
     */
    public void log(Level level, LogCode code, double elapsedTimeSeconds, String... messages) {
        log(level, code, null, null, elapsedTimeSeconds, messages);
    }

    /**
     * Logs an error or a message to the configured log; the given messages are appended to the
     * code's message, separated by spaces.
     * 
     * @param level the Level at which this must be logged
     * @param code one of the several {@link LogCode} enum variables
     * @param username specify any associated user or null
     * @param elapsedTimeSeconds a calculated duration or 0 if not applicable
     * @param messages 0 or more messages to append
     */
    public void log(Level level, LogCode code, String username, double elapsedTimeSeconds,
            String... messages) {
        log(level, code, null, username, elapsedTimeSeconds, messages);
    }

    /**
     * Logs an error or a message to the configured log; the given messages are appended to the
     * code's message, separated by spaces.
     * 
     * @param level the Level at which this must be logged
     * @param code one of the several {@link LogCode} enum variables
     * @param methodName the name of the logging method or null
     * @param username specify any associated user or null
     * @param elapsedTimeSeconds a calculated duration or 0 if not applicable
     * @param messages 0 or more messages to append
     */
    public void log(Level level, LogCode code, String methodName, String username,
            double elapsedTimeSeconds, String... messages) {
        Args.checkForNull(STRINGS[4], level);
        Args.checkForNull(STRINGS[2], code);
        if (isLoggable(level) == false) {
            return;
        }
        int codeValue = code.value();
        String message = code.message();
        if (message.startsWith(code.toString()) && codeValue != 9000) {
            enqueueMessage(Level.WARNING, INTERNAL_DEBUG_INFO, null, null, -1,
                    STRINGS[3] + code.toString() + STRINGS[1]);
        }
        StringBuilder strBuff = new StringBuilder(message);
        if (messages != null) {
            for (String str : messages) {
                strBuff.append(" " + str);
            }
        }
        enqueueMessage(level, codeValue, methodName, username, elapsedTimeSeconds,
                strBuff.toString());
    }

    /**
     * Logs the message string at debug level; a null message is logged as an empty string.
     * 
     * @param msg a string that will be logged
     */
    public void debug(String msg) {
        enqueueMessage(Level.DEBUG, INTERNAL_DEBUG_INFO, null, null, -1, msg);

    }

    /**
     * Logs the stack trace from the throwable object, if messages at {@link Level#DEBUG} are
     * loggable.
     * 
     * @param th a throwable object whose stack trace should be logged onto the logs
     */
    public void debug(Throwable th) {
        if (isLoggable(Level.DEBUG)) {
            logStackTrace(th);
        }
    }

    private void logStackTrace(Throwable th) {
        StringWriter buff = new StringWriter();
        PrintWriter out = new PrintWriter(buff);
        th.printStackTrace(out);
        enqueueMessage(Level.DEBUG, INTERNAL_DEBUG_INFO, null, null, -1, buff.toString());
    }

    private void enqueueMessage(Level level, int code, String methodName, String username,
            double elapsedTimeSeconds, String message) {
        enqueueMessageFrom(level, code, methodName, username, elapsedTimeSeconds, message, source);
    }

    private void enqueueMessageFrom(Level level, int code, String methodName, String username,
            double elapsedTimeSeconds, String message, String source) {
        if (isLoggable(level) == false) {
            return;
        }
        LogMessage msg = new LogMessage();
        msg.setProcess(processId);
        msg.setThread(threadId);
        // only statistics carry the given source; other messages use this logger's source
        String messageSource = this.source;
        if (level.equals(Level.STAT) || level.equals(Level.IMPSTAT)) {
            messageSource = source;
        }
        msg.setSource(messageSource);
        msg.setLevel(level);
        msg.setCode(code);
        msg.setMessage(message != null ? message : "");
        msg.setMethodName(methodName != null ? methodName : "");
        msg.setUser(username != null ? username : "");
        if (elapsedTimeSeconds > 0d) {
            msg.setElapsed(String.valueOf(elapsedTimeSeconds));
        }
        messageQueue.add(msg);
    }

    private void initProcessInfo() {
        String vmId = ManagementFactory.getRuntimeMXBean().getName();
        if (vmId != null) {
            this.processId = vmId.split("", 0)[0];
        }
        threadId = String.valueOf(Thread.currentThread().getId());
    }

    /**
     * Attempts to fetch a log service proxy and latest log configuration from JMX; throws if no
     * log service is available.
     */
    private synchronized void connectLogService() {
        if (logService != null) {
            return;
        }
        logService = LogService.getLogServiceMXBean(notificationListener, etcDir);
        if (logService == null) {
            throw new RuntimeException(STRINGS[0]);
        }
        config = logService.getConfiguration();
        level = config.getLogLevel();
        if (config.getStatConfig() == null) {
            return;
        }
        statsEnabled = config.getStatConfig().getStatsEnabled();
    }

    /**
     * Collects log messages off an internal queue and dispatches them, periodically reconnecting
     * to the log service and flushing accumulated statistics.
     */
    private class LogDispatchThread extends Thread {

        private StatisticsAccumulator statistics = new StatisticsAccumulator();
        private IntervalTracker statsFlushInterval = new IntervalTracker();
        private IntervalTracker configRefreshInterval = new IntervalTracker();

        private static final String[] STRINGS;

        static {
            // decodes the XOR-encoded string table
            String[] encoded = { "", "" };
            STRINGS = new String[encoded.length];
            for (int index = 0; index < encoded.length; index++) {
                char[] chars = encoded[index].toCharArray();
                int pos = 0;
                while (pos < chars.length) {
                    int mask;
                    switch (pos % 5) {
                        case 0:
                            mask = 41;
                            break;
                        case 1:
                            mask = 11;
                            break;
                        case 2:
                            mask = 120;
                            break;
                        case 3:
                            mask = 40;
                            break;
                        default:
                            mask = 21;
                            break;
                    }
                    chars[pos] = (char) (chars[pos] ^ mask);
                    pos++;
                }
                STRINGS[index] = new String(chars).intern();
            }
        }

        public LogDispatchThread() {
            super();
            this.setDaemon(true);
        }

        /**
         * Accumulates statistics messages, and sends all other messages to the {@link LogService}
         * over JMX.
         */
        private void dispatchMessage(LogMessage msg) {
            if (msg.getLevel() == Level.STAT || msg.getLevel() == Level.IMPSTAT) {
                if (msg.getLevel() == Level.STAT && statsEnabled == false) {
                    return;
                }
                statistics.addEvent(msg);
                flushStatistics(false);
                return;
            }
            try {
                if (logService == null) {
                    connectLogService();
                }
                logService.log(msg);
                flushStatistics(false);
            } catch (Exception e) {
                logService = null;
                System.out.println(CommonLogCode.LOG_SVC_CONNXN_FAIL.message());
                System.out.print("\t" + msg.toString());
            }
        }

        @Override
        public void run() {
            try {
                try {
                    connectLogService();
                } catch (Exception e) {
                    // retried at the next refresh interval
                }

                /* refresh the log service connection every minute, flush statistics every five seconds */
                configRefreshInterval.setInterval(1, TimeUnit.MINUTES);
                statsFlushInterval.setInterval(5, TimeUnit.SECONDS);

                while (shutdown == false) {
                    try {
                        if (configRefreshInterval.getNextIntervalTime() <= System
                                .currentTimeMillis()) {
                            connectLogService();
                            configRefreshInterval.advanceIntervalTime();
                        }
                    } catch (Exception e) {
                        // retried at the next refresh interval
                    }
                    LogMessage msg = messageQueue.poll(1, TimeUnit.MINUTES);
                    if (msg != null) {
                        dispatchMessage(msg);
                    } else {
                        flushStatistics(false);
                    }
                }
            } catch (InterruptedException e) {
                System.out.println(STRINGS[1]);
            }
        }

        void flushStatistics(boolean force) {
            if (!force && statsFlushInterval.getNextIntervalTime() > System.currentTimeMillis()) {
                return;
            }
            List stats = statistics.getStatistics();
            if (stats.isEmpty()) {
                return;
            }
            try {
                if (logService == null) {
                    connectLogService();
                }
                logService.addStatistics(stats);
                statistics.resetStatistics();
                statsFlushInterval.advanceIntervalTime();
            } catch (Exception e) {
                System.out.print(STRINGS[0]);
                e.printStackTrace();
            }
        }
    }

    /**
     * A remote notification listener that applies configuration changes from the
     * {@link LogService}, drops the log service on connection notifications and flushes statistics
     * on request.
     */
    private class JmxNotificationListener implements NotificationListener {

        private static final String[] STRINGS;

        static {
            // decodes the XOR-encoded string table
            String[] encoded = { "", "", "" };
            STRINGS = new String[encoded.length];
            for (int index = 0; index < encoded.length; index++) {
                char[] chars = encoded[index].toCharArray();
                int pos = 0;
                while (pos < chars.length) {
                    int mask;
                    switch (pos % 5) {
                        case 0:
                            mask = 91;
                            break;
                        case 1:
                            mask = 62;
                            break;
                        case 2:
                            mask = 18;
                            break;
                        case 3:
                            mask = 29;
                            break;
                        default:
                            mask = 115;
                            break;
                    }
                    chars[pos] = (char) (chars[pos] ^ mask);
                    pos++;
                }
                STRINGS[index] = new String(chars).intern();
            }
        }

        @Override
        public void handleNotification(Notification notification, Object handback) {
            if (notification instanceof AttributeChangeNotification) {
                AttributeChangeNotification acn = (AttributeChangeNotification) notification;
                config = (LogConfig) acn.getNewValue();
                level = config.getLogLevel();
                statsEnabled = config.getStatConfig() != null
                        && config.getStatConfig().getStatsEnabled();
            }
            if (notification instanceof JMXConnectionNotification) {
                if (notification.getType() == STRINGS[0]) {
                    System.out.println(STRINGS[1]);
                    logService = null;
                }
                return;
            }
            if (notification.getType().equals(STRINGS[2])) {
                dispatchThread.flushStatistics(true);
            }
        }

    }

    @Override
    protected void finalize() throws Throwable {
        this.shutdown = true;
        super.finalize();
    }

}
