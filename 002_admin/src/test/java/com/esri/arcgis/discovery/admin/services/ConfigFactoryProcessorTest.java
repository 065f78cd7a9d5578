/*
 * Runs each life-cycle hook of the shared ConfigFactoryProcessor on a service under two providers.
 * It then checks that datasource validation marks a path valid when it exists on this machine and
 * invalid when it does not. Finally it runs the processor's main with no arguments.
 */
package com.esri.arcgis.discovery.admin.services;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.dataspace.DataItemValidationResult;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigFactoryProcessorTest {
    @TempDir
    Path dir;

    @Test
    void hooksHandTheServiceToTheBackEndAndDatasourcesAreValidWhereThisMachineReachesThem() throws Exception {
        ConfigFactoryProcessor processor = ConfigFactoryProcessor.getInstance();
        for (String provider : new String[] { "DMaps", "DMaps11" }) {
            Service service = new Service("{\"serviceName\":\"roads\",\"type\":\"MapServer\",\"provider\":\"" + provider + "\"}");
            // onAdd and onRename hand back the same service object, not a copy, while the other
            // hooks only need to complete.
            assertSame(service, processor.onAdd("maps", service));
            processor.beforeStart("maps", service);
            processor.onStart("maps", service);
            processor.beforeStop("maps", service);
            processor.onStop("maps", service);
            assertSame(service, processor.onRename("maps/streets", service));
            processor.onRemove("maps", service);
        }
        DataItemValidationResult reached = new DataItemValidationResult("data", dir.toString());
        processor.validateDatasource(dir.toString(), "MapServer", reached);
        DataItemValidationResult missing = new DataItemValidationResult("data", dir.resolve("gone").toString());
        // gone is never created under the temporary folder, so this result is marked invalid.
        processor.validateDatasource(missing.getDataPath(), "MapServer", missing);
        assertTrue(reached.isValid());
        assertFalse(missing.isValid());
        ConfigFactoryProcessor.main(new String[0]);
    }
}
