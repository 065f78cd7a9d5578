/*
 * Checks that QueueMessage stores and returns a job-id attribute, rejects an attribute value that
 * cannot be serialized, and refuses a null name.
 */
package com.esri.arcgis.discovery.admin.rediscovery.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class QueueMessageTest {
    @Test
    void holdsSerializableAttributesOnly() throws Exception {
        QueueMessage message = new QueueMessage("folder/svc.GPServer");
        message.setAttribute(QueueMessage.JOB_ID, "j1");
        assertEquals("j1", message.getAttribute(QueueMessage.JOB_ID));
        // A plain Object is not Serializable, so setting it must throw.
        assertThrows(Exception.class, () -> message.setAttribute("thread", new Object()));
        assertThrows(NullPointerException.class, () -> new QueueMessage(null));
    }
}
