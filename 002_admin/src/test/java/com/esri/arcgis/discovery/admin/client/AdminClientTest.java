package com.esri.arcgis.discovery.admin.client;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.TestSites;
import com.esri.arcgis.discovery.admin.util.HttpException;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.IPUtil;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminClientTest {
    @TempDir
    Path dir;

    @Test
    void endpointRefusesACallWithABadOrMissingToken() throws Exception {
        String adminURL = TestSites.open(dir).getServerMachineManager().registerServerMachine(IPUtil.getFQLocalHost()).getAdminURL();
        AdminEndpoint endpoint = new AdminEndpoint();
        endpoint.start();
        try {
            for (String token : new String[] { "not-a-token", null }) {
                AdminClientException e = assertThrows(AdminClientException.class, () -> new AdminClient(adminURL, token).synchronizeWithSiteLocal());
                assertInstanceOf(HttpException.class, e.getCause());
                assertTrue(e.getMessage().startsWith(AgsadminLogCode.INVALID_TOKEN.name()), e.getMessage());
            }
        } finally {
            endpoint.stop();
        }
    }

    @Test
    void machineThatIsNotReachedFailsWithAnIOExceptionCause() {
        AdminClientException e = assertThrows(AdminClientException.class,
                () -> new AdminClient(AdminEndpoint.newAdminURL(), "token").registerRelationalDatastoreTypeLocal("type"));
        assertTrue(ExceptionUtil.contains(e, IOException.class));
    }
}
