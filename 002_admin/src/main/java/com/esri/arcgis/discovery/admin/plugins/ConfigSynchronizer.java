/*
 * Runs a daemon thread that, at an interval in minutes (5 unless load sets another), waits and
 * then checks whether the site is ready. It reinitializes the SiteManager once for each stretch in
 * which the site stays ready. If this machine's record is flagged, the thread waits for its admin
 * URL to answer, asks an AdminClient to synchronize with the site, and then clears the flag. start
 * creates the thread; stop only sets a flag that the thread checks between steps, so a sleep or
 * sync in progress finishes first. The reinitialized flag is reset whenever the site is not ready
 * or the local record is missing, which forces a reinitialize on a later cycle.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentLogCode;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPlugin;
import com.esri.arcgis.discovery.util.AGSIPUtil;

import java.util.Map;

public class ConfigSynchronizer implements NodeAgentPlugin {
	private Logger logger = null;
	
	private static final String syncLabel = decode("");
	private static final String syncKey = decode("");
	private static final long DEFAULT_INTERVAL = 5; // minutes
	private long intervalMinutes = DEFAULT_INTERVAL;
	private long activeInterval = DEFAULT_INTERVAL;
	private SyncThread syncThread = null;
	/**
	 * Volatile because the sync thread reads and writes it across cycles.
	 */
	private volatile boolean reinitialized = false;

	// encoded message texts and property names, decoded once at class load
	private static final String[] strings = {
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode("")
	};

	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 56;
				break;
			case 1:
				key = 78;
				break;
			case 2:
				key = 61;
				break;
			case 3:
				key = 47;
				break;
			default:
				key = 69;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public String getName() {
		return strings[1];
	}

	/**
	 * A value that is not a whole number makes Long.parseLong throw NumberFormatException, which
	 * the catch below does not handle.
	 */
	public void load(Map<String, String> props, NodeAgentContext ctx) throws NodeAgentException {
		try {
			logger = ctx.getLogger();
			if (props.containsKey(strings[4])) {
				intervalMinutes = Long.parseLong(props.get(strings[3]));
				activeInterval = intervalMinutes;
			}
		}
		catch (NodeAgentException e) {
			throw e;
		}
	}

	public void install() throws NodeAgentException {
	}

	/**
	 * load must have run, since the logger it sets is used here and by the thread.
	 */
	public void start() {
		logger.debug(strings[0]);
		syncThread = new SyncThread();
		syncThread.start();
	}

	/**
	 * Sets the stop flag without interrupting or joining the thread.
	 */
	public void stop() {
		logger.debug(strings[5]);
		if (syncThread != null) {
			syncThread.stopThread();
		}		
	}

	public void uninstall() throws NodeAgentException {
	}

	/**
	 * The plugin does its own timing in SyncThread, so it reports no periodic task and an interval
	 * of 0.
	 */
	public boolean isPeriodicTask() {
		return false;
	}

	public long getPeriodicInterval() {
		return 0;
	}

	private class SyncThread extends Thread {
		// encoded message texts, decoded once at class load
		private static final String[] threadStrings = {
			decodeThreadString(""),
			decodeThreadString(""),
			decodeThreadString(""),
			decodeThreadString(""),
			decodeThreadString(""),
			decodeThreadString(""),
			decodeThreadString(""),
			decodeThreadString(""),
			decodeThreadString(""),
			decodeThreadString(""),
			decodeThreadString(""),
			decodeThreadString("")
		};

		private static String decodeThreadString(String value) {
			char[] chars = value.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 5) {
				case 0:
					key = 24;
					break;
				case 1:
					key = 76;
					break;
				case 2:
					key = 75;
					break;
				case 3:
					key = 47;
					break;
				default:
					key = 8;
					break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			return new String(chars).intern();
		}

		private SyncThread() {
			super();
			setName(threadStrings[0]);
			// As a daemon thread, it does not keep the JVM alive on shutdown.
			setDaemon(true);
		}

		private volatile boolean stopRequested = false;

		public void stopThread() {
			stopRequested = true;
		}

		@Override
		public void run() {
			// The interval is read once when the thread starts; with the default 5 minutes this is
			// 5 * 60 * 1000 = 300000 ms, computed in long arithmetic.
			long sleepMillis = intervalMinutes * 60L * 1000L; // minutes => ms
			for (;;) {
				try {
					// The stop flag is checked before the sleep, after reinitialization and after
					// a sync, so stopping can take up to a full interval plus one sync.
					if (stopRequested) {
						return;
					}
					try {
						// sleep for the configured interval
						Thread.sleep(sleepMillis);
					}
					catch (InterruptedException e1) {
						// An interrupt only ends the sleep early; the cycle goes on, and a
						// requested stop is honoured at the next check.
						if (stopRequested) {
							logger.debug(threadStrings[7]);
						}
					}
					SiteManager siteManager = SiteManager.getInstance();
					if (!siteManager.isSiteReady()) {
						// site not ready: reinitialize on a later cycle
						logger.debug(threadStrings[11]);
						reinitialized  = false;
						// Skips the rest of the cycle, so the next pass sleeps again before
						// retrying.
						continue;
					}
					if (!reinitialized) {
						siteManager.reinitialize();
						reinitialized = true;
					}
					if (stopRequested) {
						// stopping thread
						logger.debug(threadStrings[9]);
						return;
					}
					ServerMachineManager machineMgr = siteManager.getServerMachineManager();
					String localHostName = AGSIPUtil.getFQLocalHost();
					ServerMachine local = machineMgr.getServerMachine(localHostName);
					if (null == local) {
						// no record for this machine: reinitialize on the next cycle
						logger.debug(threadStrings[6]);
						reinitialized = false;
					}
					else if (local.shouldSynchronize()) {
						// Throws after ten failed probes; the catch below logs it and the flag
						// stays set, so the sync is tried again next cycle.
						waitUntilAlive(local);
						logger.debug(threadStrings[3] + localHostName + threadStrings[1]);
						AdminClient ac = new AdminClient(local.getAdminURL(), AdminTokenUtil.generateAdminToken(machineMgr.getConfigStore()));
						ac.synchronizeWithSiteLocal();
						logger.debug(threadStrings[10]);
						// clear the synchronize flag for this machine
						machineMgr.setSynchronizeFlag(false, localHostName, threadStrings[2]);
						logger.debug(threadStrings[4] + localHostName + threadStrings[5]);
					}
					if (stopRequested) {
						// stopping thread
						logger.debug(threadStrings[8]);
						return;
					}
				}
				catch (Exception e) {
					// Any exception from a cycle is logged as a warning, and the loop continues
					// with its next sleep.
					logger.log(Level.WARNING, NodeAgentLogCode.ERROR_IN_SYNCHRONIZING, e);
				}
			}
		}
	}

	private boolean isAdminUrlAlive(ServerMachine local) {
		String url = local.getAdminURL();
		// If the marker text is absent, lastIndexOf returns -1 and substring throws
		// StringIndexOutOfBoundsException.
		int index = url.lastIndexOf(strings[6]);
		url = url.substring(0, index) + strings[7];
		return HttpUtil.isURLAlive(url);
	}

	private void waitUntilAlive(ServerMachine local) throws Exception {
		boolean ok = false;
		// Sleeps one second after each failed probe, including the tenth, so it gives up after
		// about ten seconds plus probe time.
		for (int i = 0; i < 10; ++i) {
			ok = isAdminUrlAlive(local);
			if (ok) {
				break;
			}
			try {
				Thread.sleep(1000);
			}
			catch (Exception e) {
				throw e;
			}
		}
		if (!ok) {
			throw new Exception(strings[2]);
		}
	}
}
