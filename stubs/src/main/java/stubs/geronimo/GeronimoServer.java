// Stand-in for the Geronimo app server that GeronimoAppServer drives: an EJB container that keeps its deployments in memory and runs no beans.
package stubs.geronimo;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class GeronimoServer {
	private final Map<String, byte[]> deployments = new ConcurrentHashMap<String, byte[]>();
	private volatile boolean started;

	public void configure(String machineName, String user) {
	}

	public Properties getEJBLookupProperties() {
		return new Properties();
	}

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
	}

	public boolean isStarted() {
		return started;
	}

	public void deploy(String name, byte[] archive) {
		deployments.put(name, archive);
	}

	public void undeploy(String name) {
		deployments.remove(name);
	}

	public boolean isDeployed(String name) {
		return deployments.containsKey(name);
	}

	public void undeployAll() {
		deployments.clear();
	}

	/** Runs no beans: every request to one fails. */
	public Object invoke(String name) {
		throw new UnsupportedOperationException("No bean runs in the Geronimo stand-in: " + name);
	}
}
