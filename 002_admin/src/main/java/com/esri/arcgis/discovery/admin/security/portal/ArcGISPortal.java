package com.esri.arcgis.discovery.admin.security.portal;

import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.InvalidTokenException;
import com.esri.arcgis.discovery.admin.security.Role;
import com.esri.arcgis.discovery.admin.security.TokenParams;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import stubs.portal.Portal;

/** The portal that a federated site trusts for its users, roles and tokens; the portal program answers through {@link Portal}. */
public class ArcGISPortal {
	private final Portal portal;

	private ArcGISPortal(Portal portal) {
		this.portal = portal;
	}

	public static ArcGISPortal getArcGISPortal(Map<String, String> properties) throws AGSSecurityException {
		return new ArcGISPortal(Portal.connect(properties));
	}

	/** Signs the user in, when one is given. */
	public void testConnection(String username, String password) throws AGSSecurityException {
		if (username != null) {
			getRolesForUser(username, password);
		}
	}

	/** Adds the roles whose names hold the filter (all for none), at most maxCount. */
	public void getAllRoles(List<Role> roles, String filter, int maxCount) throws AGSSecurityException {
		for (String name : portal.getRoles()) {
			if ((filter == null || name.contains(filter)) && roles.size() < maxCount) {
				roles.add(new Role(name));
			}
		}
	}

	public void getAllRoles(List<Role> roles, int startIndex, int pageSize) throws AGSSecurityException {
		List<String> names = portal.getRoles();
		for (int i = startIndex; i < names.size() && i < startIndex + pageSize; i++) {
			roles.add(new Role(names.get(i)));
		}
	}

	public long getTotalRoles() throws AGSSecurityException {
		return portal.getRoles().size();
	}

	/** @return the role, or null when the portal has none of that name */
	public Role getRole(String roleName) throws AGSSecurityException {
		return portal.getRoles().contains(roleName) ? new Role(roleName) : null;
	}

	/** @return the roles of a user, asked for by an administrator who signs in */
	public Collection<String> getRolesForOtherUserUsingAdminCredentials(String username, String adminName, String adminPassword)
			throws AGSSecurityException {
		getRolesForUser(adminName, adminPassword);
		List<String> roles = portal.getRoles(username);
		return roles == null ? new ArrayList<String>() : roles;
	}

	/** @return the roles of the user who signs in */
	public Collection<String> getRolesForUser(String username, String password) throws AGSSecurityException {
		if (!portal.checkPassword(username, password)) {
			throw new AGSSecurityException("The portal refused the sign-in of " + username);
		}
		return portal.getRoles(username);
	}

	/** @return the user the portal issued the token to, for requests from the referer */
	public TokenParams validateToken(String token, String referer) throws AGSSecurityException {
		String username = portal.getTokenUser(token, referer);
		if (username == null) {
			throw new InvalidTokenException("The portal did not issue this token");
		}
		TokenParams params = new TokenParams();
		params.setUsername(username);
		params.setToken(token);
		return params;
	}

	public boolean isAuthorizeUsingFederation() {
		return portal.authorizeUsingFederation;
	}

	public String getTokenServiceUrl() {
		return portal.getTokenServiceUrl();
	}

	public String getOwningSystemUrl() {
		return portal.getUrl();
	}

	public ArcGISPortalMode getPortalMode() {
		return null;
	}
}
