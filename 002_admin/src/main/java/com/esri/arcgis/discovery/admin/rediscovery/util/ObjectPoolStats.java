/*
 * Tracks the counters of an object pool (created, busy, free and initializing objects, plus a
 * transaction count and accumulated busy time) and reports them as JSON. Each counter is a
 * separate atomic, so concurrent increments and decrements never lose updates. Each increment or
 * decrement touches one counter only, so no method keeps the counters consistent with one another,
 * and a read that combines several, as in getNotCreatedObjects or toJSON, reads each one
 * separately rather than as one snapshot.
 */
package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.json.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class ObjectPoolStats {
    /**
     * Only ever incremented, through incrementMaxObjects; no method lowers it.
     */
    private volatile AtomicInteger createdObjects = new AtomicInteger(0);
    private volatile AtomicInteger busyObjects = new AtomicInteger(0);
    private volatile AtomicInteger freeObjects = new AtomicInteger(0);
    private volatile AtomicInteger initializingObjects = new AtomicInteger(0);
    private final int maxSize;
    private final int minSize;
    private final AtomicLong transactions = new AtomicLong(0);
    private final AtomicLong totalBusyTime = new AtomicLong(0);
    /**
     * Seven keys, each used exactly once in toJSON.
     */
    private static final String[] jsonKeys = { decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("") };

    // Reverses the XOR encoding applied to the embedded string literals.
    private static String decode(String encoded) {
        int[] key = { 87, 38, 88, 76, 40 };
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ key[i % key.length]);
        }
        return new String(chars).intern();
    }

    public ObjectPoolStats(int minSize, int maxSize) {
        this.maxSize = maxSize;
        this.minSize = minSize;
    }

    public int getMaxObjects() {
        // Caps the created count at maxSize: with maxSize 5, 7 created reports 5 and 3 created
        // reports 3.
        return (this.createdObjects.get() >= this.maxSize) ? this.maxSize
                : this.createdObjects.get();
    }

    public int getBusyObjects() {
        return this.busyObjects.get();
    }

    public int getFreeObjects() {
        return this.freeObjects.get();
    }

    public int getInitializingObjects() {
        return this.initializingObjects.get();
    }

    public int getNotCreatedObjects() {
        // Counts the slots not taken by busy, free or initializing objects, floored at zero:
        // maxSize 5 with 3 busy, 2 free and 1 initializing gives -1, reported as 0.
        int notCreated = this.maxSize
                - (this.busyObjects.get() + this.freeObjects.get() + this.initializingObjects
                        .get());
        return notCreated < 0 ? 0 : notCreated;
    }

    public long getTransactions() {
        return this.transactions.get();
    }

    public long getTotalBusyTime() {
        return this.totalBusyTime.get();
    }

    public int incrementBusyObjects() {
        return this.busyObjects.incrementAndGet();
    }

    public int incrementMaxObjects() {
        return this.createdObjects.incrementAndGet();
    }

    public int decrementBusyObjects() {
        return this.busyObjects.decrementAndGet();
    }

    public int incrementFreeObjects() {
        return this.freeObjects.incrementAndGet();
    }

    public int decrementFreeObjects() {
        return this.freeObjects.decrementAndGet();
    }

    public int incrementInitializingObjects() {
        return this.initializingObjects.incrementAndGet();
    }

    public int decrementInitializingObjects() {
        return this.initializingObjects.decrementAndGet();
    }

    /**
     * Adds inc, which may be negative, and returns the new total; AtomicLong wraps around on
     * overflow.
     */
    public long incrementInvocationCount(long inc) {
        return this.transactions.addAndGet(inc);
    }

    public long incrementInvocationTime(long inc) {
        return this.totalBusyTime.addAndGet(inc);
    }

    public JSONObject toJSON() {
        JSONObject results = new JSONObject();

        // Reports the configured maxSize, not the capped created count from getMaxObjects.
        return results
                .put(jsonKeys[4], this.maxSize)
                .put(jsonKeys[1], getFreeObjects())
                .put(jsonKeys[5], getBusyObjects())
                .put(jsonKeys[2], getInitializingObjects())
                .put(jsonKeys[6], getNotCreatedObjects())
                .put(jsonKeys[3], getTransactions())
                .put(jsonKeys[0], getTotalBusyTime());
    }
}
