/*
 * Declares the site's role store. Roles can be added, updated, deleted and read, and users and
 * roles can be linked or unlinked from either side. Each listing method fills a list the caller
 * passes in and returns a boolean. It takes either a filter with a maximum count or a start index
 * with a page size, and it also declares IllegalArgumentException.
 */
package com.esri.arcgis.discovery.admin.security;

import java.util.List;

/** The site's roles. */
public interface RoleStore {
	void addRole(Role role) throws AGSSecurityException;

	/**
	 * Links several users to one role; assignRoles links several roles to one user, and
	 * removeUsersFromRole and removeRoles undo the two.
	 */
	void addUsersToRole(String roleName, List<String> usernames) throws AGSSecurityException;

	void assignRoles(String username, List<String> roleNames) throws AGSSecurityException;

	void deleteRole(String roleName) throws AGSSecurityException;

	void updateRole(Role role) throws AGSSecurityException;

	boolean getAllRoles(List<Role> roles, String filter, int maxCount) throws IllegalArgumentException, AGSSecurityException;

	boolean getAllRoles(List<Role> roles, int startIndex, int pageSize) throws IllegalArgumentException, AGSSecurityException;

	long getTotalRoles() throws AGSSecurityException;

	Role getRole(String roleName) throws AGSSecurityException;

	boolean getRolesForUser(String username, List<String> roleNames, String filter, int maxCount) throws IllegalArgumentException, AGSSecurityException;

	boolean getUsersWithinRole(String roleName, List<String> usernames, String filter, int maxCount) throws IllegalArgumentException, AGSSecurityException;

	void removeRoles(String username, List<String> roleNames) throws AGSSecurityException;

	void removeUsersFromRole(String roleName, List<String> usernames) throws AGSSecurityException;
}
