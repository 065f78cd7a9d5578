/*
 * Exercises security code against temporary sites and stub portal and user-store providers. It
 * covers how the site reads its security config and decides federation, and how the portal
 * identity store gives roles, validates tokens bound to a client and authorises resources. It also
 * covers the out-of-process user store answering through a stub provider, attribute keys that are
 * trimmed and case-folded, and CustomLogger copying records to the JDK log only when multi-mode
 * logging is on.
 */
package com.esri.arcgis.discovery.admin.security.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.TestSites;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.SecurityManager;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.security.impl.dotnet.DotNetUserStore;
import com.esri.arcgis.discovery.admin.security.util.CustomLogger;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.dotnet.UserStoreProvider;
import stubs.portal.Portal;

class SecurityJobsTest {
    @TempDir
    Path dir;

    @Test
    void siteReadsItsSecurityConfigAndAnswersFederationFromIt() throws Exception {
        TestSites.open(dir);
        // a fresh site stores no security config: it reads the default one, standalone
        assertFalse(SiteManager.getInstance().getSecurityManager().isFederatedServer());
        // a stored config's keys are all hidden (""), so only an empty document reads back
        Files.createDirectories(dir.resolve("security"));
        // An empty JSON document at security/config.json is the stored config read next.
        Files.writeString(dir.resolve("security/config.json"), "{}");
        SecurityConfig config = SiteManager.getInstance().getConfigStore().getSecurityConfig();
        // A config with no keys set reads as security disabled.
        assertFalse(config.isSecurityEnabled());
        // Setting portal properties, even an empty object, is enough for a new SecurityManager to
        // report federation.
        config.setPortalProperties(new JSONObject());
        assertTrue(new SecurityManager(config).isFederatedServer());
    }

    @Test
    void portalStoreGivesRolesValidatesTokensAndAuthorisesRequests() throws Exception {
        SiteManager site = TestSites.open(dir);
        Service roads = new Service();
        roads.setName("roads");
        roads.setType("FeatureServer");
        // The roads FeatureServer is stored so that the resource authorised below exists in the
        // site.
        site.getConfigStore().putService("maps", roads);
        Portal portal = Portal.connect(null);
        portal.addUser("kim", "kim", "editors");
        // The token is issued for client "app"; validation under "other" fails later, so the token
        // is tied to that client.
        String token = portal.generateToken("kim", "kim", "app");

        ArcGISPortalIdentityStore store = new ArcGISPortalIdentityStore();
        store.initialize(Map.of());
        List<String> roles = new ArrayList<>();
        // The operation context holds the option the store reads while getting roles. It is
        // registered only around the call and unregistered in finally, so no later code sees it.
        AdminOperationContext op = new AdminOperationContext("roles");
        op.setOption("", "kim"); // login, password and admin flag are read under one hidden name ("")
        AdminOperationContextManager.registerContext(op);
        try {
            // Fills the caller's list instead of returning one; here it receives kim's single
            // role.
            store.getRolesForUser("kim", roles, null, 10);
        } finally {
            AdminOperationContextManager.unregisterContext();
        }
        assertEquals(List.of("editors"), roles);

        assertEquals("kim", store.validateToken(token, "app").getUsername());
        // The same token presented for a different client throws rather than returning a user.
        assertThrows(AGSSecurityException.class, () -> store.validateToken(token, "other"));

        Resource resource = new Resource("maps", "roads", "FeatureServer");
        assertTrue(store.authorize(token, "app", "kim", roles, resource, "query", true));
        // A token the portal did not issue throws instead of returning false.
        assertThrows(AGSSecurityException.class, () -> store.authorize("forged", "app", "kim", roles, resource, "query", true));
        // For a resource that was never stored, with the last flag false, authorize returns false
        // and does not throw.
        assertFalse(store.authorize(token, "app", "kim", roles, new Resource("maps", "rivers", "MapServer"), "query", false));
    }

    @Test
    void outOfProcessUserStoreAnswersThroughItsMessages() throws Exception {
        DotNetUserStore hidden = new DotNetUserStore(); // its provider's class name is hidden (""): no provider loads
        assertThrows(AGSSecurityException.class, () -> hidden.initialize(Map.of()));
        // cleanup is still called after a failed initialize.
        hidden.cleanup();

        // Pointing the store at the stub UserStoreProvider lets initialize succeed.
        DotNetUserStore store = new DotNetUserStore() {
            @Override
            public String getProviderClassName() {
                return UserStoreProvider.class.getName();
            }
        };
        store.initialize(Map.of());
        try {
            User ann = new User("ann");
            ann.setPassword("pw");
            store.addUser(ann);
            store.addUser(new User("bob"));
            // Adding a user name that already exists throws AGSSecurityException.
            assertThrows(AGSSecurityException.class, () -> store.addUser(new User("ann")));
            assertEquals("ann", store.getUser("ann").getUsername());
            List<User> users = new ArrayList<>();
            // From 0 with size 1 this returns true, while the "bo" filtered call returns false.
            // Afterwards the list holds ann then bob, so each call appends to it.
            assertTrue(store.getAllUsers(users, 0, 1));
            assertFalse(store.getAllUsers(users, "bo", 0));
            assertEquals("ann", users.get(0).getUsername());
            assertEquals("bob", users.get(1).getUsername());
            assertTrue(store.validateUser("ann", "pw"));
            assertFalse(store.validateUser("ann", "px"));
            store.deleteUser("ann");
            assertNull(store.getUser("ann"));
            // Of the two users added, one is left after ann is deleted.
            assertEquals(1, store.getTotalUsers());
        } finally {
            store.cleanup();
        }
    }

    @Test
    void identityAttributesKeepUniqueValuesUnderNormalisedKeys() {
        IdentityAttributes attributes = new IdentityAttributes();
        // The keys " MemberOf ", "memberof" and "MEMBEROF" all reach one entry, and the repeated
        // "b" is kept once, in the order first added.
        attributes.addValues(" MemberOf ", List.of("a", "b"));
        attributes.addValues("memberof", List.of("b", "c"));
        assertEquals(List.of("a", "b", "c"), attributes.getValues("MEMBEROF"));
        attributes.parseEntries("mail=k@x;cn=k"); // its separators are hidden (""): no entry splits
        assertNull(attributes.getValues("mail"));
    }

    @Test
    void customLoggerAlsoWritesToTheJdkLogInMultiMode() {
        List<LogRecord> records = new ArrayList<>();
        // Collects every record the JDK root logger publishes while it is attached.
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                records.add(record);
            }

            public void flush() {
            }

            public void close() {
            }
        };
        java.util.logging.Logger root = java.util.logging.Logger.getLogger("");
        root.addHandler(handler);
        try {
            // With multiModeLogging off, the default logger writes nothing to the JDK log.
            new CustomLogger().log(Level.SEVERE, AgsadminLogCode.TOKEN_EXPIRED, "once");
            // multiModeLogging is static, so it is reset in finally to keep it from leaking into
            // other tests.
            CustomLogger.multiModeLogging = true;
            new CustomLogger().log(Level.SEVERE, AgsadminLogCode.TOKEN_EXPIRED, "twice");
            new CustomLogger(new String("")).log(Level.SEVERE, AgsadminLogCode.TOKEN_EXPIRED, "never"); // not one of its modes
        } finally {
            CustomLogger.multiModeLogging = false;
            root.removeHandler(handler);
        }
        // Only the "twice" message reaches the JDK handler, at SEVERE.
        assertEquals(1, records.size());
        assertEquals(java.util.logging.Level.SEVERE, records.get(0).getLevel());
        assertTrue(records.get(0).getMessage().endsWith("twice"));
    }
}
