/*
 * Holds one user's login details (username, password, token, roles and privilege) as a
 * serializable bean with plain accessors, and joins the username and roles into a single user-info
 * string.
 */
package com.esri.arcgis.discovery;

import java.io.Serializable;

public class SecurityCredential implements Serializable {
	private static final long serialVersionUID = 1L;
	private String username = null;
	private String password = null;
	private String roles = null;
	/**
	 * Unlike the other fields, privilege does not start as null; it takes DEFAULT_PRIVILEGE, a
	 * static constant that is already set before any instance is built.
	 */
	private String privilege = DEFAULT_PRIVILEGE;
	private String token = null;

	public SecurityCredential() {
	}

	public String getUsername() {
		return this.username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return this.password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getToken() {
		return this.token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setRoles(String role) {
		this.roles = role;
	}

	public String getRoles() {
		return this.roles;
	}

	public String getPrivilege() {
		return this.privilege;
	}

	public void setPrivilege(String privilege) {
		this.privilege = privilege;
	}

	/**
	 * Returns null only when both username and roles are null. Otherwise it appends whichever of
	 * the two are set, username first, so a credential with only a username yields just that
	 * username.
	 */
	public String toUserInfoString() {
		StringBuilder userInfo = new StringBuilder();

		if (this.getUsername() != null || this.getRoles() != null) {
			if (this.getUsername() != null) {
				userInfo.append(this.getUsername());
			}

			userInfo.append("");
			if (this.getRoles() != null) {
				userInfo.append(this.getRoles());
			}

			return userInfo.toString();
		} else {
			return null;
		}
	}

	private static final String DEFAULT_PRIVILEGE = "".intern();
}
