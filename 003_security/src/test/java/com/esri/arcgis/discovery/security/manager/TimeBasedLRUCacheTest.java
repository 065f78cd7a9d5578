/*
 * Checks a cache of capacity 2. Reading a after b leaves b least recently read, so adding c evicts
 * b. After an expiration time of 5 is set and 20 ms pass, reading a returns null.
 */
package com.esri.arcgis.discovery.security.manager;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TimeBasedLRUCacheTest {
    @Test
    void keepsItsSizeEvictsTheLeastRecentlyReadAndExpires() throws Exception {
        TimeBasedLRUCache cache = new TimeBasedLRUCache(2);
        cache.add("a", 1);
        cache.add("b", 2);
        assertEquals(2, cache.get("b"));
        assertEquals(1, cache.get("a"));
        cache.add("c", 3);
        assertNull(cache.get("b"));
        assertEquals(3, cache.get("c"));

        cache.setCacheExpirationTime(5);
        Thread.sleep(20);
        assertNull(cache.get("a"));
    }
}
