/*
 * Implements user-store operations by packing each call into a typed UserStoreRequest, passing it
 * through the inherited handleRequest, and reading one field of the returned UserStoreResponse.
 * initialize keeps the given property map and also forwards it as an INITIALIZE request, and
 * getProperties later hands that same map back. encrypt and decrypt work on copies of a property
 * map and transform one entry with a Cryptographer held by this instance. testConnection does not
 * use the request path: it builds its own server context and utility object for the provider
 * class, then tears both down. The request-based methods wrap any exception in
 * AGSSecurityException.
 */
package com.esri.arcgis.discovery.admin.security.impl.dotnet;

import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.admin.security.util.Util;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerContext;
import com.esri.arcgis.discovery.servicelib.ServerContextFactory;
import com.esri.arcgis.discovery.servicelib.ServerContextType;
import com.esri.arcgis.discovery.servicelib.UtilityObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DotNetUserStore extends DotNetStoreBase implements UserStore {
	private static final String extraString;
	public static final String ADMIN_USER_PWD = "";
	private static final String[] strings;

	/**
	 * Null until initialize runs, then the caller's own map, held by reference rather than copied.
	 */
	private Map<String, String> properties = null;
	/**
	 * A single instance serves both encrypt and decrypt.
	 */
	private Cryptographer cryptographer = new Cryptographer();

	public DotNetUserStore() {
	}
	@Override
	public String getProviderClassName() {
		// The same name is used as the class of the utility object that testConnection creates.
		return strings[4];
	}
	@Override
	public Map<String, String> getProperties() {
		return properties;
	}
	@Override
	public Map<String, String> encrypt(Map<String, String> properties)
			throws AGSSecurityException {
		if (properties == null)
			return null;
		// The caller's map is left unchanged; only the copy has its entry under strings[0]
		// encrypted, and a null input returns null rather than throwing.
		Map<String, String> props = new HashMap<String, String>(properties);
		Util.encryptKey(props, strings[0], cryptographer);
		return props;
	}

	@Override
	public Map<String, String> decrypt(Map<String, String> properties)
			throws AGSSecurityException {
		if (properties == null)
			return null;
		// The copy has its strings[5] entry decrypted, so the caller's map is not modified.
		Map<String, String> props = new HashMap<String, String>(properties);
		Util.decryptKey(props, strings[5], cryptographer);
		return props;
	}

	@Override
	public boolean testConnection(Map<String, String> properties)
			throws AGSSecurityException {
		ServerContext ctx = null;
		UtilityObject obj = null;
		try {
			// A separate high-isolation context is created just for this check, and the provider
			// object is built inside it from the given properties. Success only means that
			// creation returned a non-null object.
			ctx = ServerContextFactory.createContext(
					ServerContextType.HIGH_ISOLATION, 1, EsriProductCode.SERVER, strings[3], null);
			obj = ctx.createUtilityObject(getProviderClassName(), properties);
			return obj != null;
		} catch (Exception ex) {
			throw new AGSSecurityException(ex);
		} finally {
			// This block runs on every exit, including a thrown exception, and shuts the object
			// down before terminating its context. Failures here are swallowed so they cannot
			// replace the result or the wrapped exception.
			if (obj != null)
				try {
					obj.shutdown();
				} catch (Exception ex) {
				}
			if (ctx != null)
				try {
					ctx.terminate();
				} catch (Exception ex) {
				}
		}
	}
	@Override
	public void initialize(Map<String, String> properties)
			throws AGSSecurityException {
		try {
			// The map is stored before the request is sent, so getProperties returns it even if
			// the INITIALIZE request fails.
			this.properties = properties;
			UserStoreRequest req = new UserStoreRequest(
					UserStoreRequest.UserStoreRequestType.INITIALIZE);
			req.props = properties;
			this.sendRequest(req);
		} catch (Exception ex) {
			throw new AGSSecurityException(ex);
		}
	}
	@Override
	public boolean isReadOnly() throws AGSSecurityException {
		try {
			UserStoreRequest req = new UserStoreRequest(
					UserStoreRequest.UserStoreRequestType.IS_READ_ONLY);
			UserStoreResponse resp = this.sendRequest(req);
			return resp.isReadOnly;
		} catch (Exception ex) {
			throw new AGSSecurityException(ex);
		}
	}
	@Override
	public void addUser(User user) throws AGSSecurityException {
		try {
			// The caller's User object is changed in place, and any question or answer it carried
			// is replaced by fixed values before it is sent.
			user.setSecretAnswer(strings[2]);
			user.setSecretQuestion(strings[1]);

			UserStoreRequest req = new UserStoreRequest(
					UserStoreRequest.UserStoreRequestType.ADD_USER);
			req.user = user;
			this.sendRequest(req);
		} catch (Exception ex) {
			throw new AGSSecurityException(ex);
		}
	}
	@Override
	public void updateUser(User user) throws AGSSecurityException {
		try {
			UserStoreRequest req = new UserStoreRequest(
					UserStoreRequest.UserStoreRequestType.UPDATE_USER);
			req.user = user;
			this.sendRequest(req);
		} catch (Exception ex) {
			throw new AGSSecurityException(ex);
		}
	}
	@Override
	public void deleteUser(String user) throws AGSSecurityException {
		try {
			UserStoreRequest req = new UserStoreRequest(
					UserStoreRequest.UserStoreRequestType.DELETE_USER);
			// Only the name is sent; no other user data goes with a delete.
			req.userName = user;
			this.sendRequest(req);
		} catch (Exception ex) {
			throw new AGSSecurityException(ex);
		}
	}
	@Override
	public User getUser(String user) throws AGSSecurityException {
		try {
			UserStoreRequest req = new UserStoreRequest(
					UserStoreRequest.UserStoreRequestType.GET_USER);
			req.userName = user;
			UserStoreResponse resp = this.sendRequest(req);
			return resp.user;
		} catch (Exception ex) {
			throw new AGSSecurityException(ex);
		}
	}
	@Override
	public long getTotalUsers() throws AGSSecurityException {
		try {
			UserStoreRequest req = new UserStoreRequest(
					UserStoreRequest.UserStoreRequestType.GET_TOTAL_USERS);
			UserStoreResponse resp = this.sendRequest(req);
			return resp.totalUsers;
		} catch (Exception ex) {
			throw new AGSSecurityException(ex);
		}
	}

	@Override
	public boolean getAllUsers(List<User> users, String filter, int maxSize)
			throws IllegalArgumentException, AGSSecurityException {
		try {
			UserStoreResponse resp = null;
			// A null or empty filter turns this into a plain page request starting at index 0; any
			// other filter uses the filtered request with maxCount. In both branches a maxSize of
			// zero or less becomes 1000, so maxSize -1 asks for 1000 users.
			if (filter == null || filter.equals("")) {
				UserStoreRequest req = new UserStoreRequest(
						UserStoreRequest.UserStoreRequestType.GET_ALL_USERS_PAGED);
				req.startIndex = 0;
				req.pageSize = maxSize > 0 ? maxSize : 1000;
				resp = this.sendRequest(req);
			} else {
				UserStoreRequest req = new UserStoreRequest(
						UserStoreRequest.UserStoreRequestType.GET_ALL_USERS_WITH_FILTER);
				req.filter = filter;
				req.maxCount = maxSize > 0 ? maxSize : 1000;
				resp = this.sendRequest(req);
			}
			// Users are appended to the caller's list, not substituted for its contents. The
			// return value is the backend's hasMore flag. A null list raises an exception that is
			// wrapped like any other.
			users.addAll(resp.listOfUsers);
			return resp.hasMore;
		} catch (Exception ex) {
			throw new AGSSecurityException(ex);
		}
	}

	@Override
	public boolean getAllUsers(List<User> users, int startIndex, int pageSize)
			throws IllegalArgumentException, AGSSecurityException {
		try {
			UserStoreRequest req = new UserStoreRequest(
					UserStoreRequest.UserStoreRequestType.GET_ALL_USERS_PAGED);
			req.startIndex = startIndex;
			// startIndex is passed through unchecked, while a pageSize of 0 or less is replaced by
			// 1000.
			req.pageSize = pageSize > 0 ? pageSize : 1000;
			UserStoreResponse resp = this.sendRequest(req);
			users.addAll(resp.listOfUsers);
			return resp.hasMore;
		} catch (Exception ex) {
			throw new AGSSecurityException(ex);
		}
	}
	@Override
	public boolean validateUser(String user, String password)
			throws AGSSecurityException {
		try {
			UserStoreRequest req = new UserStoreRequest(
					UserStoreRequest.UserStoreRequestType.VALIDATE_USER);
			req.userName = user;
			req.password = password;
			UserStoreResponse resp = this.sendRequest(req);
			return resp.isUserValid;
		} catch (Exception ex) {
			throw new AGSSecurityException(ex);
		}
	}
	@Override
	public String resetPassword(String user, String secretAnswer)
			throws AGSSecurityException {
		return null;
	}
	@Override
	public void changePassword(String user, String oldPwd, String newPwd)
			throws AGSSecurityException {
	}
	@Override
	public void changeSecretQuestion(String user, String pwd,
			String secretQuestion, String secretAnswer)
			throws AGSSecurityException {
	}
	@Override
	public void cleanup() {
		// Exceptions from the base cleanup are discarded, so callers can run this during shutdown
		// without handling errors.
		try {
			super.cleanup();
		} catch (Exception ex) {
		}
	}
	private UserStoreResponse sendRequest(UserStoreRequest request)
			throws Exception {
		// The cast assumes the base handler answers a UserStoreRequest with a UserStoreResponse;
		// any other type raises ClassCastException, which each caller wraps in
		// AGSSecurityException.
		return (UserStoreResponse) super.handleRequest(request);
	}

	// XOR-decodes an obfuscated string constant with a repeating five-value key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key depends only on i % 5, so position 5 reuses position 0's key, position 6
			// reuses position 1's key, and so on.
			switch (i % 5) {
				case 0:
					key = 102;
					break;
				case 1:
					key = 93;
					break;
				case 2:
					key = 83;
					break;
				case 3:
					key = 103;
					break;
				default:
					key = 59;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes equal decoded strings the same object.
		return new String(chars).intern();
	}

	static {
		// The static block fills strings before any constructor or method can index it.
		extraString = decode("");
		strings = new String[] {
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode("")
		};
	}
}
