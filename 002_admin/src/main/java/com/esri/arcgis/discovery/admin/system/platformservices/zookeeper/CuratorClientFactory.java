/*
 * Builds Curator clients for the ZooKeeper ensemble from a connect string, session and connection
 * timeouts and a retry policy, adding digest authentication only when a password is given. The
 * returned client is not started; the caller starts it before use.
 */
package com.esri.arcgis.discovery.admin.system.platformservices.zookeeper;

import java.nio.charset.StandardCharsets;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;

/** Makes the ZooKeeper clients of the site's machines; with a password they authenticate by digest. */
public class CuratorClientFactory {
	public CuratorFramework newClient(String connectString, int sessionTimeoutMs, int connectionTimeoutMs, RetryPolicy retryPolicy,
			String password) {
		CuratorFrameworkFactory.Builder builder = CuratorFrameworkFactory.builder().connectString(connectString)
				.sessionTimeoutMs(sessionTimeoutMs).connectionTimeoutMs(connectionTimeoutMs).retryPolicy(retryPolicy);
		if (password != null) {
			// The digest credential is the password's UTF-8 bytes; with a null password the client
			// carries no authentication.
			builder.authorization("digest", password.getBytes(StandardCharsets.UTF_8));
		}
		return builder.build();
	}
}
