/*
 * Tests the conversion between a Unix path and a Wine path, and back.
 */
package com.esri.arcgis.discovery.admin.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AGSOSUtilTest {
    @Test
    void unixPathBecomesAWinePathAndBack() {
        String winePath = AGSOSUtil.unixToWinePath("/srv/data/a.txt");
        // A Wine path is the Wine drive letter, then the Unix path with backslashes.
        assertEquals(AGSOSUtil.wineDriveLtr + "\\srv\\data\\a.txt", winePath);
        assertEquals("/srv/data/a.txt", AGSOSUtil.wineToUnixPath(winePath));
        assertEquals("/srv/data/a.txt", AGSOSUtil.toNativePath(winePath));
    }
}
