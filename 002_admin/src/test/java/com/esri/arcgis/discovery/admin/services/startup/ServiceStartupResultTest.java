/*
 * Checks Java serialization of ServiceStartupResult: a plain round trip keeps the service name,
 * end state and message, and an unknown machine name is refused. The stream helper writes the
 * layout readExternal reads: the name as JSON text, the end state, the message and a machine
 * count. Each machine then has its name, state, report count and reports. A report that is not
 * JSON, or a stream that ends early, makes the read throw IOException.
 */
package com.esri.arcgis.discovery.admin.services.startup;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.services.FQServiceName;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

class ServiceStartupResultTest {
    @Test
    void anEndStateTravelsBetweenMachinesAndAnUnknownMachineIsRefused() throws Exception {
        FQServiceName name = new FQServiceName("maps", "roads", "MapServer");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // Ends in TIMEOUT with the message "no answer" and no machines.
            out.writeObject(new ServiceStartupResult(name, ServiceStartupState.TIMEOUT, "no answer"));
        }
        ServiceStartupResult copy = (ServiceStartupResult) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        assertEquals(name, copy.getFQServiceName());
        // A null machine name asks for the overall end state.
        assertEquals(ServiceStartupState.TIMEOUT, copy.getState(null));
        assertEquals("no answer", copy.getErrorMessage());
        assertEquals(0, copy.getMachineNames().length);
        // A machine name that the result lacks throws AdminException rather than returning null.
        assertThrows(AdminException.class, () -> copy.getState("other"));
    }

    /** A result as another machine writes it: the name, end state and message, then machines with their reports. */
    static ObjectInputStream stream(Object... parts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // The service name goes first, as the string form of its JSON.
            out.writeObject(FQServiceName.toJSON(new FQServiceName("maps", "roads", "MapServer")).toString());
            for (Object part : parts) {
                // Counts go out through writeInt as primitive ints, while states and strings go
                // out as objects.
                if (part instanceof Integer) {
                    out.writeInt((Integer) part);
                } else {
                    out.writeObject(part);
                }
            }
        }
        return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    void aMachineWithoutReportsIsShownAndWrittenOn() throws Exception {
        ServiceStartupResult result = new ServiceStartupResult();
        // The layout is state FAILED, message "", 1 machine, then "m1" with state FAILED and 0
        // reports.
        result.readExternal(stream(ServiceStartupState.FAILED, "", 1, "m1", ServiceStartupState.FAILED, 0));
        // A machine without reports still gives one entry in the JSON array.
        assertEquals(1, result.toJSON().getJSONArray("").length());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // Serializing the read result again keeps the per-machine state, so "m1" is still
            // FAILED in the copy.
            out.writeObject(result);
        }
        ServiceStartupResult copy = (ServiceStartupResult) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(ServiceStartupState.FAILED, copy.getState("m1"));
    }

    @Test
    void aMalformedReportOrACutStreamFailsTheRead() throws Exception {
        // One report is announced, but its text "not json" cannot be parsed.
        assertThrows(IOException.class, () -> new ServiceStartupResult().readExternal(
                stream(ServiceStartupState.STARTED, "", 1, "m1", ServiceStartupState.STARTED, 1, "not json")));
        // The stream announces one machine and then ends.
        assertThrows(IOException.class, () -> new ServiceStartupResult().readExternal(
                stream(ServiceStartupState.STARTED, "", 1)));
    }
}
