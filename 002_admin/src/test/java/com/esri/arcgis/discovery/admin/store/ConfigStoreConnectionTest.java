/*
 * Checks ConfigStoreConnection: the store class it reports, its secret, comparisons of location
 * and equality, writing to a file, opening and validating a file system store through
 * ConfigStoreFactory, and the failure when no connection file exists.
 */
package com.esri.arcgis.discovery.admin.store;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.InvalidSiteException;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.store.file.FSConfigStore;
import com.esri.arcgis.discovery.persistence.impl.FSConfigPersistence;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigStoreConnectionTest {
    @TempDir
    Path dir;

    /**
     * Every helper connection names FSConfigStore as its class and uses the given location as its
     * connection string.
     */
    private ConfigStoreConnection connection(ConfigStoreType type, String location) {
        ConfigStoreConnection conn = new ConfigStoreConnection(type);
        conn.setConfigStoreClass(FSConfigStore.class.getName());
        conn.setConnectionString(location);
        return conn;
    }

    @Test
    void connectionNamesAStoreThatOpensComparesAndKeepsItsSecret() throws Exception {
        ConfigStoreConnection conn = connection(ConfigStoreType.FILESYSTEM, dir.resolve("store").toString());
        // After FSConfigStore is set, the getter reports FSConfigPersistence's class name.
        assertEquals(FSConfigPersistence.class.getName(), conn.getConfigStoreClass());
        conn.setConnectionSecret("s3cret");
        assertEquals("s3cret", conn.getConnectionSecret());

        // The "./store" spelling still counts as the same location as "store" under dir.
        ConfigStoreConnection same = connection(ConfigStoreType.FILESYSTEM, dir.resolve("./store").toString());
        assertTrue(conn.isSameLocation(same));
        // The same connection string with a different type makes the connections unequal.
        assertFalse(conn.equals(connection(ConfigStoreType.AZURE, conn.getConnectionString())));
        assertTrue(conn.equals(connection(ConfigStoreType.FILESYSTEM, conn.getConnectionString())));
        // a connection made from its type alone compares unequal and is written without a class
        ConfigStoreConnection typeOnly = new ConfigStoreConnection(ConfigStoreType.FILESYSTEM);
        // A connection given only a type is unequal to one with class and location set.
        assertFalse(conn.equals(typeOnly));
        typeOnly.writeToFile(dir.resolve("conn.xml").toString());

        ServerMachine machine = new ServerMachine();
        machine.setMachineName("m1");
        // With true, the factory opens the store at dir/store, and a machine m1 is written to it.
        ConfigStoreFactory.getConfigStore(conn, true).putServerMachine(machine);
        // Validating through the "./store" connection reaches the same store and finds m1.
        assertEquals("m1", ConfigStoreFactory.validate(same).getServerMachine("m1").getMachineName());
        // An AMAZON connection to "bucket" fails validation with an exception.
        assertThrows(Exception.class, () -> ConfigStoreFactory.validate(connection(ConfigStoreType.AMAZON, "bucket")));
    }

    @Test
    void missingConnectionFileIsAnInvalidSite() {
        // Building a connection from a file path that does not exist throws InvalidSiteException.
        assertThrows(InvalidSiteException.class, () -> new ConfigStoreConnection(dir.resolve("none.xml").toString()));
    }
}
