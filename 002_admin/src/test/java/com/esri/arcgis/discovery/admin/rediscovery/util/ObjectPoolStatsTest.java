/*
 * Checks that ObjectPoolStats keeps its object counters within the size it is built with, and that
 * a large invocation time reaches its JSON map unchanged.
 */
package com.esri.arcgis.discovery.admin.rediscovery.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ObjectPoolStatsTest {
    @Test
    void countersStayWithinThePoolSizeAndGoToJsonWithoutLoss() {
        ObjectPoolStats stats = new ObjectPoolStats(1, 2);
        for (int i = 0; i < 3; i++) {
            stats.incrementMaxObjects();
            stats.incrementBusyObjects();
        }
        assertEquals(2, stats.getMaxObjects());
        assertEquals(0, stats.getNotCreatedObjects());
        // 1L << 40 is beyond the int range, so containsValue only matches if the JSON keeps it as
        // a long.
        stats.incrementInvocationTime(1L << 40);
        assertTrue(stats.toJSON().toMap().containsValue(1L << 40));
    }
}
