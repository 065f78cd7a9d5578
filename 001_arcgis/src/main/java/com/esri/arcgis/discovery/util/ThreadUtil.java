package com.esri.arcgis.discovery.util;

import java.util.Map;
import java.util.concurrent.ThreadFactory;

public class ThreadUtil {
    private static final String stackTraceSeparator;
    /**
     * Get the call stack for current thread.
     *
     * @return call stack.
     */
    public static String getStackTrace() {
        StringBuilder sb = new StringBuilder();
        sb.append('\n');
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        for (StackTraceElement ele : stack) {
            sb.append('\t').append(ele.toString()).append('\n');
        }

        return sb.toString();
    }

    /**
     * Get call stack for current thread, keeping only the frames that start
     * with the specified prefix.
     *
     * @param prefix the prefix the kept frames start with.
     * @return call stack.
     */
    public static String getStackTrace(String prefix) {
        if (prefix == null) {
            prefix = "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append('\n');
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        for (StackTraceElement ele : stack) {
            if (ele.toString().startsWith(prefix)) {
                sb.append('\t').append(ele.toString()).append('\n');
            }
        }

        return sb.toString();
        
    }

    /**
     * Gets the call stack for all java threads. Used typically for debugging.
     *
     * @return the stacks for all java threads.
     */
    public static String getStackTraceForAllThreads() {
        StringBuffer sb = new StringBuffer();
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            StringBuffer sb2 = new StringBuffer();
            Thread t = entry.getKey();
            sb2.append(t.getId() + stackTraceSeparator + t.getName() + "\n");
            for (StackTraceElement ele : entry.getValue()) {
                sb2.append("\t" + ele.toString() + "\n");
            }
            sb.append(sb2);
        }

        return sb.toString();
    }

    /**
     * Gets a thread factory that creates thread daemons.
     *
     * @return thread factory that creates thread daemons.
     */
    public static ThreadFactory getDaemonThreadFactory() {
        return new ThreadFactory() {

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            }
        };
    }

    static {
        String utf8 = "";
        char chars[] = utf8.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            switch (i % 5) {
                case 0:
                    c ^= '\n';
                    break;
                case 1:
                    c ^= 'H';
                    break;
                case 2:
                    c ^= '>';
                    break;
                case 3:
                    c ^= 'u';
                    break;
                default:
                    c ^= '\033';
            }
            chars[i] = c;
        }


        stackTraceSeparator = new String(chars).intern();
    }
}
