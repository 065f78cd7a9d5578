package com.esri.arcgis.discovery.admin.system.platformservices.zookeeper;

import java.util.ArrayList;
import java.util.List;

/**
 * The configuration of this machine's ZooKeeper server: its machine, the ensemble's machines, the client
 * port and the digest password. (Member names as the listener calls them.)
 */
public class ZooKeeperConfig {
	private final String myMachineName;
	private final String[] machineNames;
	private final int clientPort;
	private final String password;

	public ZooKeeperConfig(String myMachineName, String[] machineNames, int clientPort, String password) {
		this.myMachineName = myMachineName;
		this.machineNames = machineNames;
		this.clientPort = clientPort;
		this.password = password;
	}

	public String getMyMachineName() {
		return myMachineName;
	}

	/** @return the ensemble's machines */
	public String[] i() {
		return machineNames;
	}

	/** @return the client port */
	public int h() {
		return clientPort;
	}

	public String getPassword() {
		return password;
	}

	/** @return the servers of an ensemble configuration (lines server.id=host:port:port[:role][;client]) */
	public List<ZooKeeperMachineInfo> g(String ensembleConfig) {
		List<ZooKeeperMachineInfo> servers = new ArrayList<ZooKeeperMachineInfo>();
		for (String line : ensembleConfig.split("\n")) {
			if (line.startsWith("server.") && line.indexOf('=') > 0) {
				String id = line.substring("server.".length(), line.indexOf('='));
				servers.add(new ZooKeeperMachineInfo(line.substring(line.indexOf('=') + 1).split(":")[0], id));
			}
		}
		return servers;
	}

	// The steps below belong to the ZooKeeper server's own lifecycle on this machine, which is not part of
	// this code: they do nothing here.
	public void shutdown() {
	}

	public void m() {
	}

	public void l() {
	}

	public void b() {
	}

	public void reinitialize() {
	}

	public void a() {
	}
}
