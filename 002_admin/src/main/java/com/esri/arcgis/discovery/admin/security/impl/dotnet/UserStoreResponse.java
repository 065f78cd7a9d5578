/*
 * One object carries the result fields of every request type. The caller reads only the fields
 * that suit its request, such as totalUsers, or listOfUsers with hasMore.
 */
package com.esri.arcgis.discovery.admin.security.impl.dotnet;

import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.admin.security.User;

import java.util.Collection;

/** An out-of-process user-store provider's answer to a {@link UserStoreRequest}. */
public class UserStoreResponse extends Response {
	private static final long serialVersionUID = 1L;

	public boolean isReadOnly;
	public User user;
	public long totalUsers;
	public Collection<User> listOfUsers;
	public boolean hasMore;
	public boolean isUserValid;
}
