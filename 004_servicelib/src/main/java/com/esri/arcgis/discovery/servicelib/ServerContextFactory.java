package com.esri.arcgis.discovery.servicelib;

import com.esri.arcgis.discovery.servicelib.impl.RemoteServerContext;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.lang.management.ManagementFactory;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts server contexts, each in a service host process of its own, as the RMI activation system would:
 * the process runs {@value #SERVICE_HOST_CLASS}, which creates the {@link RemoteServerContext} and hands
 * back its stub through a file.
 */
public class ServerContextFactory {
	private static final String JAVA_BIN = System.getProperty("java.home") + File.separator + "bin" + File.separator;
	/** The service host executables: the Java launcher of this runtime, which serves both versions. */
	public static final String ARCSOC_EXE_WIN = JAVA_BIN + "java.exe";
	public static final String ARCSOC_EXE_WIN_11 = ARCSOC_EXE_WIN;
	public static final String ARCSOC_EXE_LINUX = JAVA_BIN + "java";
	public static final String ARCSOC_EXE_LINUX_11 = ARCSOC_EXE_LINUX;
	public static final String SERVICE_HOST_CLASS = "stubs.soc.ServiceHost";

	/** Every service host runs this installation's class path, whatever its isolation and name. */
	public static String buildServerContextClasspath(boolean highIsolation, String name) {
		return System.getProperty("java.class.path");
	}

	/** @return the URL of the code that holds the server context implementation */
	public static String getServerImplFileURL() {
		return RemoteServerContext.class.getProtectionDomain().getCodeSource().getLocation().toString();
	}

	/**
	 * Starts a service host process and returns its server context, initialized with the given capacity and
	 * product. Each context has a process of its own; the extra entries are not used.
	 */
	public static ServerContext createContext(ServerContextType type, int capacity, EsriProductCode code,
			String name, List<String> entries) throws AGSException, RemoteException {
		try {
			File stub = File.createTempFile("context", ".stub");
			stub.delete();
			List<String> command = new ArrayList<String>();
			command.add(OSUtil.isWindows() ? ARCSOC_EXE_WIN : ARCSOC_EXE_LINUX);
			for (String option : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
				if (option.startsWith("--patch-module") || option.startsWith("--add-exports")) {
					command.add(option); // the java.rmi.activation stand-in
				}
			}
			command.addAll(Arrays.asList("-D" + PathFinder.HOME_PROPERTY + "=" + PathFinder.getHomeDir(), "-cp",
					buildServerContextClasspath(type == ServerContextType.HIGH_ISOLATION, name), SERVICE_HOST_CLASS,
					RemoteServerContext.class.getName(), stub.getPath()));
			Process process = new ProcessBuilder(command).inheritIO().start();
			while (!stub.exists()) {
				if (!process.isAlive()) {
					throw new AGSException("service host exited with " + process.exitValue());
				}
				Thread.sleep(50);
			}
			ServerContext context;
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(stub))) {
				context = (ServerContext) in.readObject();
			}
			stub.delete();
			context.init(capacity);
			context.setProductCode(code);
			return context;
		} catch (AGSException | RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new AGSException(e);
		}
	}
}
