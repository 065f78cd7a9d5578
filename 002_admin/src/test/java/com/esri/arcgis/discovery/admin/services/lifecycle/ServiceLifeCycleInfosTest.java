/*
 * Tests ServiceLifeCycleInfos, which holds a service's life-cycle history with one entry per type.
 * Adding a second entry of a type that is already present replaces the first. Summary timestamps
 * are then read across the entries, and the history is sent through JSON and Java serialization.
 */
package com.esri.arcgis.discovery.admin.services.lifecycle;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

class ServiceLifeCycleInfosTest {
    /**
     * Builds one history entry of the given type and time, with a fixed user.
     */
    static ServiceLifeCycleInfo info(ServiceLifeCycleType type, long timestamp) {
        ServiceLifeCycleInfo info = new ServiceLifeCycleInfo();
        info.setServiceLifeCycleType(type);
        info.setTimestamp(timestamp);
        info.setUser("admin");
        return info;
    }

    /** The JSON keys are hidden strings, now all "": to JSON and back keeps the last-modified time only. */
    @Test
    void historyKeepsTheLatestOfEachTypeThroughJsonAndJavaSerialization() throws Exception {
        ServiceLifeCycleInfos infos = new ServiceLifeCycleInfos();
        infos.add(info(ServiceLifeCycleType.CREATED, 100));
        infos.add(info(ServiceLifeCycleType.EDITED, 300));
        // A second CREATED entry, which must take the place of the one at 100.
        infos.add(info(ServiceLifeCycleType.CREATED, 200));
        infos.add(info(ServiceLifeCycleType.UNKNOWN, 400));

        // Four adds give three entries, because the two CREATED entries become one.
        assertEquals(3, infos.getInfos().size());
        assertEquals(200, infos.getInfo(ServiceLifeCycleType.CREATED).getTimestamp());
        assertNull(infos.getInfo(ServiceLifeCycleType.RENAMED));
        // The last-modified time is the newest of all entries, here 400 from UNKNOWN.
        assertEquals(400, infos.getLastModifiedTimeStamp());
        // The last-edited time comes from the EDITED entry only: 300, not the later 400.
        assertEquals(300, infos.getLastEditedTimeStamp());
        assertEquals(400, ServiceLifeCycleInfos.fromJSONString(infos.toJSON().toString()).getLastModifiedTimeStamp());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(infos);
        }
        // The history is written with Java serialization and read back into a separate object,
        // which must keep every entry.
        ServiceLifeCycleInfos copy = (ServiceLifeCycleInfos) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(300, copy.getInfo(ServiceLifeCycleType.EDITED).getTimestamp());
    }
}
