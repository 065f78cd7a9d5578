/*
 * Checks that the provider factory gives a StoreService to a service whose provider name is not
 * one it knows, that each call builds a new instance, and that a service without a provider gets
 * null.
 */
package com.esri.arcgis.discovery.admin.services;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.TestSites;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServiceManagementProviderFactoryTest {
    @TempDir
    Path dir;

    @Test
    void aServiceOfAnUnknownProviderGetsAFreshStoreServiceAndOneWithoutProviderNone() throws Exception {
        TestSites.open(dir);
        ServiceManagementProviderFactory factory = ServiceManagementProviderFactory.getInstance();
        // "DMaps" is the provider name, and the factory answers it with a StoreService.
        Service service = new Service("{\"serviceName\":\"roads\",\"type\":\"MapServer\",\"provider\":\"DMaps\"}");

        ServiceManagementProvider provider = factory.getServiceManagementProviderOpt(service);
        assertTrue(provider instanceof StoreService);
        // Two calls for the same service return different objects, so no provider is cached.
        assertNotSame(provider, factory.getServiceManagementProviderOpt(service));
        assertNull(factory.getServiceManagementProviderOpt(new Service("{\"type\":\"MapServer\"}")));
    }
}
