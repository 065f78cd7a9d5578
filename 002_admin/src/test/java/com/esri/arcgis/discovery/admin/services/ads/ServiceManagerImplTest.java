package com.esri.arcgis.discovery.admin.services.ads;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.TestSites;
import com.esri.arcgis.discovery.admin.dataspace.RelationalDatastoreType;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.KeyUtil;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServiceManagerImplTest {
    @TempDir
    Path dir;

    /**
     * The JSON keys are hidden strings, now all "": the catalog details, its type id and its attributes are one ""
     * entry, so the type registered is the one whose id is the attributes' text.
     */
    @Test
    void flaggedAttributesAreEncryptedInPlaceAndAnUnregisteredTypeDecryptsNothing() throws Exception {
        SiteManager site = TestSites.open(dir);
        site.getRelationalDatastoreTypeManager().putRelationalDatastoreType(
                new RelationalDatastoreType("{\"\":{\"\":{\"\":[{\"\":\"\"}]}}}"));
        Service service = new Service("{\"jsonProperties\":{\"\":{\"\":[{\"\":\"\"}]}}}");

        ServiceManagerImpl.getInstance().encryptRelationalCatalogServiceUserProperties(service);
        String encrypted = service.getJsonProperties().getJSONObject("").getJSONArray("").getJSONObject(0).getString("");
        assertNotEquals("", encrypted);
        assertEquals("", KeyUtil.decryptKey(encrypted));

        String unregistered = "{\"\":{\"\":{\"\":[{\"\":\"x\"}]}}}";
        assertEquals(new JSONObject(unregistered).toString(),
                ServiceManagerImpl.getInstance().decryptRelationalCatalogServiceUserProperties(unregistered));
    }
}
