package com.esri.arcgis.discovery.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * A Stopwatch will store a series of values that represent elapsed times and
 * allow the user to return them as a text string of values or as an average of
 * them.
 * 
 */
public class Stopwatch {

    // Object fields
    private long startTime;
    private long stopTime;
    private ArrayList<StoredValue> samples;

    // strings decoded when the class is loaded
    private static final String[] STRINGS;

    static {
        String[] encoded = { "", "" };
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int index = 0;
            while (index < chars.length) {
                int mask;
                switch (index % 5) {
                    case 0:
                        mask = 98;
                        break;
                    case 1:
                        mask = 49;
                        break;
                    case 2:
                        mask = 100;
                        break;
                    case 3:
                        mask = 42;
                        break;
                    default:
                        mask = 120;
                        break;
                }
                chars[index] = (char) (chars[index] ^ mask);
                index++;
            }
            decoded[n] = new String(chars).intern();
        }
        STRINGS = decoded;
    }

    /** inner class */
    private class StoredValue {
        protected String msg;
        protected long elapsedTime;
    }

    // ctr
    public Stopwatch() {
        startTime = 0;
        stopTime = 0;
        samples = new ArrayList<StoredValue>();
    };

    /** start the timer */
    public void startMillis() {
        startTime = 0;
        startTime = System.currentTimeMillis();
    }

    /** stop the timer */
    public void stopMillis() {
        stopTime = System.currentTimeMillis();
    }

    /** start the timer */
    public void startNano() {
        stopTime = 0;
        startTime = System.nanoTime();
    }

    /** stop the timer */
    public void stopNano() {
        stopTime = System.nanoTime();
    }

    /** reset the times to zero */
    public void reset() {
        startTime = 0;
        stopTime = 0;
        samples.clear();
    }

    /** return the elapsed time */
    public long elapsedTime() {
        long el = stopTime - startTime;
        return el;
    }

    public String prettyElapsedTime() {
        String ret = "";
        long diff = stopTime - startTime;
        ret = diff + STRINGS[0] + TimeUnit.MILLISECONDS.toMinutes(diff)
                + STRINGS[1];
        return ret;
    }

    /** Print the elapsed time to System.out */
    public void printElapsedTime(String msg) {
        long et = stopTime - startTime;
        System.out.println(msg + " " + et + "");
    }

    /** store the elapsed time */
    public void storeElapsedTime(String msg) {
        StoredValue val = new StoredValue();
        val.msg = msg;
        val.elapsedTime = stopTime - startTime;

        samples.add(val);
    }

    /** print all stored values to System.out */
    public void printStoredValues() {
        System.out.println();
        Iterator<StoredValue> it = samples.iterator();
        while (it.hasNext()) {
            StoredValue next = it.next();
            System.out.println(next.msg + " " + next.elapsedTime + "");
        }
    }

    /** return the average of the stored timer values */
    public double avgOfStoredValues() {
        if (samples.size() == 0)
            return 0.;
        long sum = 0;
        long num = samples.size();
        Iterator<StoredValue> it = samples.iterator();
        while (it.hasNext()) {
            StoredValue next = it.next();
            sum += next.elapsedTime;
        }
        return (double) sum / num;
    }
}
