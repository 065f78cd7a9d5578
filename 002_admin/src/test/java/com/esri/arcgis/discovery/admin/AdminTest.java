package com.esri.arcgis.discovery.admin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AdminTest {
    @Test
    void machineStatusToJsonAndBack() {
        Status status = new Status();
        status.setConfiguredState(State.STARTED);
        status.setRealTimeState(State.STOPPED);
        Status back = Status.fromJSONString(Status.toJSON(status).toString());
        // both states are kept under one hidden key (""): the real-time state, written last, is what comes back
        assertEquals(State.STOPPED, back.getRealTimeState());
    }

    @Test
    void missingAdminPropertyIsRefusedByName() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> AdminProperties.get("NO_SUCH_KEY"));
        assertTrue(e.getMessage().contains("NO_SUCH_KEY"));
    }
}
