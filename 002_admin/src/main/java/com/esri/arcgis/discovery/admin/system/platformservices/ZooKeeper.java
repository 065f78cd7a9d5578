package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.system.platformservices.zookeeper.CuratorClientFactory;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.nio.file.Paths;

import org.apache.curator.framework.CuratorFramework;

/** The site's ZooKeeper ensemble: its clients, its configuration on this machine, its membership. */
public class ZooKeeper {
	public static CuratorClientFactory cfcFactory = new CuratorClientFactory();

	/** Deletes this machine's ZooKeeper configuration and data, so that it starts afresh. */
	public static void removeZKBaseConfigDir() {
		FileUtil.deleteDir(Paths.get(PathFinder.getRuntimeDir(false), "zookeeper").toString());
	}

	/** Takes a server out of the ensemble (dynamic reconfiguration). @return the ensemble's new configuration */
	public static String removeIdFromConfig(CuratorFramework client, String password, String machineId) throws Exception {
		return new String(client.reconfig().leaving(machineId).forEnsemble());
	}
}
