/*
 * Runs one machine's node agent from a command line, driving a fixed set of observers and plugins
 * through install, upgrade, start, stop and uninstall. main first calls load, which creates and
 * loads every observer and plugin, and only then runs the command. start brings up the servers in
 * order and puts the observer hooks around the plugin starts. stop undoes this in reverse, using
 * the scheduler that start created, so stop expects start to have run. openSite resolves the
 * config store connection and is shared by start, which creates and registers the site, and
 * upgrade, which only opens it.
 */
package com.esri.arcgis.discovery.nodeagent;

import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminEndpoint;
import com.esri.arcgis.discovery.admin.plugins.AutomaticMachineRenameObserver;
import com.esri.arcgis.discovery.admin.plugins.ConfigSynchronizer;
import com.esri.arcgis.discovery.admin.plugins.ServerUpgradeObserver;
import com.esri.arcgis.discovery.admin.plugins.ServiceInstanceMonitor;
import com.esri.arcgis.discovery.admin.plugins.UlimitMonitor;
import com.esri.arcgis.discovery.admin.plugins.VerifyMachineRegistrationObserver;
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.logging.impl.LogServiceType;
import com.esri.arcgis.discovery.nodeagent.impl.StartupLogger;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.JMXServerController;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The node agent of one machine: {@code NodeAgent [start|install|upgrade|uninstall] [home dir]}. It
 * starts the JMX server and the log service, opens the site, starts the app server and the site's started
 * services, starts the admin endpoint, then starts its observers and plugins, and runs until stopped.
 */
public class NodeAgent {
	/**
	 * Joined to the etc directory to give the log service its settings file; NodeAgentTest checks
	 * the file exists after start.
	 */
	public static final String LOG_SETTINGS_FILE = "log-settings.json";

	private final JMXServerController jmxServer = new JMXServerController();
	private final AdminEndpoint adminEndpoint = new AdminEndpoint();
	private final List<NodeAgentPlugin> plugins = new ArrayList<NodeAgentPlugin>();
	private final List<NodeAgentObserver> observers = new ArrayList<NodeAgentObserver>();
	/**
	 * Created by start and shut down by stop; periodic plugins run on it.
	 */
	private ScheduledExecutorService scheduler;

	public static void main(String[] args) throws Exception {
		// With no arguments the command is start.
		String command = args.length > 0 ? args[0] : "start";
		// The home property is set before the agent is built, so every PathFinder lookup that
		// follows resolves under that directory.
		if (args.length > 1) {
			System.setProperty(PathFinder.HOME_PROPERTY, args[1]);
		}
		NodeAgent agent = new NodeAgent();
		// load runs for every command, so the observer and plugin lists are filled before install,
		// upgrade or uninstall walks them.
		agent.load();
		switch (command) {
		case "start":
			agent.start();
			// The hook is added only after start returns, so a failed start leaves no hook behind,
			// and JVM exit then runs stop.
			Runtime.getRuntime().addShutdownHook(new Thread(agent::stop));
			StartupLogger.sysout("Node agent started; logs are in " + PathFinder.getDefaultLogHomeDir());
			// A thread joining itself waits until it dies, which keeps main blocked until the JVM
			// is stopped or the thread is interrupted.
			Thread.currentThread().join();
			break;
		case "install":
			agent.install();
			break;
		case "upgrade":
			// Upgrade opens the site without creating it or registering this machine, and calls
			// only the observers; the plugins take no part.
			agent.openSite(false);
			for (NodeAgentObserver observer : agent.observers) {
				observer.upgrade();
			}
			break;
		case "uninstall":
			agent.uninstall();
			break;
		default:
			// The unknown command is rejected only after load has run.
			throw new IllegalArgumentException("Unknown command " + command);
		}
	}

	/** Creates the plugins and observers and loads them. */
	public void load() throws Exception {
		// One context is shared by every observer and plugin.
		NodeAgentContext context = new NodeAgentContext();
		// Lists keep their insertion order; every loop below walks it, and stop walks the plugins
		// backwards.
		observers.addAll(Arrays.asList(new AutomaticMachineRenameObserver(), new VerifyMachineRegistrationObserver(),
				new ServerUpgradeObserver()));
		plugins.addAll(Arrays.asList(new ConfigSynchronizer(), new ServiceInstanceMonitor(), new UlimitMonitor()));
		for (NodeAgentObserver observer : observers) {
			// Observers are loaded before plugins, each with an empty property map.
			observer.load(Collections.<String, String>emptyMap(), context);
		}
		for (NodeAgentPlugin plugin : plugins) {
			plugin.load(Collections.<String, String>emptyMap(), context);
		}
	}

	/**
	 * Observers install before plugins.
	 */
	public void install() throws NodeAgentException {
		for (NodeAgentObserver observer : observers) {
			observer.install();
		}
		for (NodeAgentPlugin plugin : plugins) {
			plugin.install();
		}
	}

	/**
	 * The observer hooks bracket the plugin uninstalls: every observer's beforeUninstall runs
	 * first, and every afterUninstall runs last.
	 */
	public void uninstall() throws NodeAgentException {
		for (NodeAgentObserver observer : observers) {
			observer.beforeUninstall();
		}
		for (NodeAgentPlugin plugin : plugins) {
			plugin.uninstall();
		}
		for (NodeAgentObserver observer : observers) {
			observer.afterUninstall();
		}
	}

	public void start() throws Exception {
		String etcDir = PathFinder.getEtcDir(true);
		// The result is dropped; the call is made only for its effect with true, and NodeAgentTest
		// expects the lib directory to exist after start.
		PathFinder.getArcGISLibDir(true);
		try {
			jmxServer.start(etcDir, LogServiceType.SERVER);
		} catch (RuntimeException e) {
			// Only a RuntimeException from the JMX start is logged and passed over; startup then
			// goes on to the log service, while checked exceptions leave start.
			StartupLogger.error("The JMX server did not start", e);
		}
		jmxServer.createLogService(null, etcDir + File.separator + LOG_SETTINGS_FILE, PathFinder.getDefaultLogHomeDir(),
				PathFinder.getDefaultStatsDir(), LogServiceType.SERVER);
		// true creates the site if there is none and registers this machine in it.
		openSite(true);
		AppServer appServer = AppServer.getInstance();
		appServer.start(null, null, 0);
		appServer.initializeAllServices();
		adminEndpoint.start();

		// Every beforeStart runs after the app server and admin endpoint are up and before any
		// plugin starts.
		for (NodeAgentObserver observer : observers) {
			observer.beforeStart();
		}
		// One thread serves every periodic plugin, so a long run delays the others.
		scheduler = Executors.newScheduledThreadPool(1);
		for (NodeAgentPlugin plugin : plugins) {
			plugin.start();
			// A plugin is scheduled only if it reports itself periodic and is also a Runnable; any
			// other plugin is just started.
			if (plugin.isPeriodicTask() && plugin instanceof Runnable) {
				long minutes = plugin.getPeriodicInterval();
				// With a fixed delay, an interval of 5 gives a first run 5 minutes after start and
				// each later run 5 minutes after the previous one ends.
				scheduler.scheduleWithFixedDelay((Runnable) plugin, minutes, minutes, TimeUnit.MINUTES);
			}
		}
		for (NodeAgentObserver observer : observers) {
			observer.afterStart();
		}
	}

	/**
	 * Opens the site of the store this machine's connection names, else of the default store; when asked, creates it
	 * if there is none and joins this machine to it.
	 */
	private void openSite(boolean create) throws Exception {
		ConfigStoreConnection connection;
		try {
			// If reading this machine's connection throws, the default connection is written and
			// then read back.
			connection = ConfigStoreFactory.getConfigStoreConnection();
		} catch (Exception noConnection) {
			try {
				ConfigStoreFactory.createDefaultConnection();
			} catch (Exception e) {
				// A failed write is only logged; the default connection is read either way.
				StartupLogger.error("The config store connection was not written: " + e, null);
			}
			connection = ConfigStoreFactory.getDefaultConnection(true);
		}
		SiteManager site = SiteManager.openSite(connection, create);
		// Only the start path registers this machine, under its fully qualified local host name;
		// upgrade skips this.
		if (create) {
			site.getServerMachineManager().registerServerMachine(IPUtil.getFQLocalHost());
		}
	}

	public void stop() {
		try {
			for (NodeAgentObserver observer : observers) {
				observer.beforeStop();
			}
			// The periodic tasks are interrupted and no more are run before any plugin is stopped.
			scheduler.shutdownNow();
			// Plugins stop in the reverse of their start order.
			for (int i = plugins.size() - 1; i >= 0; i--) {
				plugins.get(i).stop();
			}
			for (NodeAgentObserver observer : observers) {
				observer.afterStop();
			}
			// The servers come down in the reverse of their start order, the log service before
			// JMX.
			adminEndpoint.stop();
			AppServer.getInstance().stop(null, null, 0);
			jmxServer.destroyLogService(PathFinder.getEtcDir(false));
			jmxServer.stop();
		} catch (Exception e) {
			StartupLogger.error("The node agent did not stop cleanly", e);
		}
	}
}
