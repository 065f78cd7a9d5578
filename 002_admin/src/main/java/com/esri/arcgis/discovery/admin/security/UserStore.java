/*
 * Declares the site's user store. initialize takes the store's properties, and testConnection
 * takes a property map of its own. encrypt and decrypt each return a map for the given properties.
 * Users can be added, updated, deleted, read, counted and listed. validateUser checks a password,
 * and resetPassword, changePassword and changeSecretQuestion manage credentials.
 */
package com.esri.arcgis.discovery.admin.security;

import java.util.List;
import java.util.Map;

/** The site's users. */
public interface UserStore {
	void initialize(Map<String, String> properties) throws AGSSecurityException;

	boolean testConnection(Map<String, String> properties) throws AGSSecurityException;

	boolean isReadOnly() throws AGSSecurityException;

	Map<String, String> encrypt(Map<String, String> properties) throws AGSSecurityException;

	Map<String, String> decrypt(Map<String, String> properties) throws AGSSecurityException;

	void addUser(User user) throws AGSSecurityException;

	void updateUser(User user) throws AGSSecurityException;

	void deleteUser(String username) throws AGSSecurityException;

	User getUser(String username) throws AGSSecurityException;

	long getTotalUsers() throws AGSSecurityException;

	/**
	 * Like RoleStore, listing comes in two forms: a filter with a maximum count, or a start index
	 * with a page size, each filling the caller's list.
	 */
	boolean getAllUsers(List<User> users, String filter, int maxCount) throws IllegalArgumentException, AGSSecurityException;

	boolean getAllUsers(List<User> users, int startIndex, int pageSize) throws IllegalArgumentException, AGSSecurityException;

	/**
	 * Returns the check's result as a boolean rather than throwing, so callers must test it.
	 */
	boolean validateUser(String username, String password) throws AGSSecurityException;

	String resetPassword(String username, String secretAnswer) throws AGSSecurityException;

	void changePassword(String username, String oldPassword, String newPassword) throws AGSSecurityException;

	void changeSecretQuestion(String username, String password, String question, String answer) throws AGSSecurityException;
}
