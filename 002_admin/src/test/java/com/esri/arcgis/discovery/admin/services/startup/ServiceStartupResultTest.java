/*
 * Tests that a service start result survives Java serialization. It keeps its service name, end
 * state and error message, and its state can be asked for with no machine but not for a machine it
 * never recorded.
 */
package com.esri.arcgis.discovery.admin.services.startup;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.services.FQServiceName;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

class ServiceStartupResultTest {
    @Test
    void anEndStateTravelsBetweenMachinesAndAnUnknownMachineIsRefused() throws Exception {
        FQServiceName name = new FQServiceName("maps", "roads", "MapServer");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // A result built with no machines: only the name, the TIMEOUT state and a message.
            out.writeObject(new ServiceStartupResult(name, ServiceStartupState.TIMEOUT, "no answer"));
        }
        ServiceStartupResult copy = (ServiceStartupResult) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        assertEquals(name, copy.getFQServiceName());
        // Asking with a null machine gives the result's overall state.
        assertEquals(ServiceStartupState.TIMEOUT, copy.getState(null));
        assertEquals("no answer", copy.getErrorMessage());
        // No machine names were recorded, so the array is empty, not null.
        assertEquals(0, copy.getMachineNames().length);
        // Asking for a machine the result does not know raises AdminException rather than
        // returning a default.
        assertThrows(AdminException.class, () -> copy.getState("other"));
    }
}
