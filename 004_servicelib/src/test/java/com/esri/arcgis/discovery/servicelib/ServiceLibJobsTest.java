/*
 * Tests parts of the service library: a high-isolation server context with a capacity of one, the
 * exec policy checker for activation groups, reading a service's configuration file, and the type
 * manager's handling of a type file without a name. Restarter is a utility object that the context
 * builds by class name. init stores the reason, and every request returns a RestartNowResponse
 * carrying it, so the test can see that properties reach the created object. alive polls the
 * context's process id until terminate has ended it.
 */
package com.esri.arcgis.discovery.servicelib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.rmi.activation.ActivationGroupDesc;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXParseException;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.RequestTarget;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.servicelib.impl.RMIDPolicyChecker;
import com.esri.arcgis.discovery.servicelib.impl.RestartNowResponse;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.arcgis.discovery.util.PathFinder;

class ServiceLibJobsTest {
    @TempDir
    Path dir;

    /** A utility object the service host creates by class name: it answers every request with a restart. */
    public static class Restarter extends UnicastRemoteObject implements UtilityObject {
        /**
         * Set by init from the "reason" property; null until init runs.
         */
        private String reason;

        /**
         * A public no-argument constructor is needed for creation by class name; the superclass
         * constructor exports the object and may throw RemoteException.
         */
        public Restarter() throws RemoteException {
        }

        public void init(Map<String, String> props) {
            reason = props.get("reason");
        }

        public Response handleRequest(Request request) {
            return new RestartNowResponse(reason);
        }

        public String getID() {
            return "restarter";
        }

        public void shutdown() {
        }
    }

    @Test
    void serviceHostContextRunsUtilityObjectsWithinItsCapacity() throws Exception {
        // Capacity 1: the first reservation succeeds and the second is refused until release frees
        // the slot.
        ServerContext context = ServerContextFactory.createContext(ServerContextType.HIGH_ISOLATION, 1, EsriProductCode.SERVER, "", null);
        assertTrue(context.reserveCapacity());
        assertFalse(context.reserveCapacity());
        UtilityObject uo = context.createUtilityObject(Restarter.class.getName(), Map.of("reason", "upgrade"));
        Response response = uo.handleRequest(new Request(RequestTarget.SERVER_OBJECT));
        assertEquals("upgrade", ((RestartNowResponse) response).getReason());
        // String is no utility object, so creating one by its name fails with AGSException.
        assertThrows(AGSException.class, () -> context.createUtilityObject(String.class.getName(), null));
        assertNotNull(context.createService(new ServiceConfigProperties(null, "Roads", "MapServer", "clsid"), List.of(), Map.of(), null));
        context.release();
        assertTrue(context.reserveCapacity());
        context.terminate();
        // Up to 150 checks at 100 ms intervals, about 15 seconds, for the process to exit after
        // terminate.
        for (int i = 0; i < 150 && alive(context); i++) Thread.sleep(100);
        assertFalse(alive(context));
    }

    private static boolean alive(ServerContext context) {
        try {
            // A null process id and a failed remote call both count as not alive.
            return context.getPID() != null;
        } catch (RemoteException e) {
            return false;
        }
    }

    @Test
    void execPolicyAllowsOnlyTheServiceHostCommand() {
        RMIDPolicyChecker checker = new RMIDPolicyChecker();
        String exe = ServerContextFactory.ARCSOC_EXE_LINUX;
        ActivationGroupDesc desc = new ActivationGroupDesc(new Properties(), new ActivationGroupDesc.CommandEnvironment(exe, null));
        // The upper-cased path is accepted, so the command's match ignores case; the command
        // carries two arguments.
        checker.checkExecCommand(desc, new String[] { exe.toUpperCase(), "" }); // the argument it expects is hidden: ""
        // A different executable is refused.
        assertThrows(SecurityException.class, () -> checker.checkExecCommand(desc, new String[] { "/bin/sh", "" }));
        // A command without its second argument is refused.
        assertThrows(SecurityException.class, () -> checker.checkExecCommand(desc, new String[] { exe }));
        ActivationGroupDesc withOptions = new ActivationGroupDesc(new Properties(),
                new ActivationGroupDesc.CommandEnvironment(exe, new String[] { "-Xmx64m" }));
        // Extra JVM options in the group's command environment are refused even when the command
        // itself is right.
        assertThrows(SecurityException.class, () -> checker.checkExecCommand(withOptions, new String[] { exe, "" }));
    }

    @Test
    void serviceConfigurationIsReadFromItsFile() throws Exception {
        File file = dir.resolve("service.xml").toFile();
        Files.writeString(file.toPath(), "<Configuration><Properties><A>1</A></Properties></Configuration>");
        // An empty folder name reads back as null.
        ServiceConfigProperties props = new ServiceConfigProperties("", "Roads", "MapServer", "clsid", file.getPath());
        assertNull(props.getFolder());
        // The file names no extensions, so the list is empty.
        assertEquals(0, props.getAllExtensionNames().length);
        Files.writeString(file.toPath(), "<Configuration>");
        // Truncated XML fails with a parse error, which shows the constructor reads the file at
        // once.
        assertThrows(SAXParseException.class, () -> new ServiceConfigProperties("A", "Roads", "MapServer", "clsid", file.getPath()));
        // The four-argument form refuses a null service name.
        assertThrows(NullPointerException.class, () -> new ServiceConfigProperties("A", null, "MapServer", "clsid"));
    }

    @Test
    void typeDefinitionWithoutNameIsRefused() throws Exception {
        Path types = Path.of(PathFinder.getFrameworkDir(), "types", "unnamed");
        Files.createDirectories(types);
        Files.writeString(types.resolve("a.xml"), "<Type><Description>d</Description></Type>");
        // The refusal arrives as an IllegalStateException whose cause is a plain Exception.
        Exception e = assertThrows(IllegalStateException.class, () -> TypeManager.getTypeManager("unnamed"));
        assertEquals(Exception.class, e.getCause().getClass());
        // An unknown type folder yields a manager that returns null for MapServer rather than
        // throwing.
        assertNull(TypeManager.getTypeManager("none").getServiceTypeInfo("MapServer"));
    }
}
