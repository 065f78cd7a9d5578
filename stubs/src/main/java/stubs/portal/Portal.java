// Stand-in for the portal, the sign-in service that a federated site trusts: its users, their roles and the tokens it issued, in memory.
package stubs.portal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

public class Portal {
	private static final Portal PORTAL = new Portal();

	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Map<String, List<String>> userRoles = new HashMap<String, List<String>>();
	private final TreeSet<String> roles = new TreeSet<String>();
	private final Map<String, String[]> tokens = new HashMap<String, String[]>();
	/** Whether the portal's sharing decides every request, even those of the site's administrators. */
	public boolean authorizeUsingFederation;

	/** @return the portal; this process knows one, whatever the properties name */
	public static Portal connect(Map<String, String> properties) {
		return PORTAL;
	}

	public synchronized void addUser(String username, String password, String... roleNames) {
		passwords.put(username, password);
		userRoles.put(username, List.of(roleNames));
		roles.addAll(List.of(roleNames));
	}

	/** @return a token for the user's requests from the referer, or null when the password is wrong */
	public synchronized String generateToken(String username, String password, String referer) {
		if (!checkPassword(username, password)) {
			return null;
		}
		String token = UUID.randomUUID().toString();
		tokens.put(token, new String[] { username, referer });
		return token;
	}

	public synchronized boolean checkPassword(String username, String password) {
		return password != null && password.equals(passwords.get(username));
	}

	public synchronized List<String> getRoles() {
		return new ArrayList<String>(roles);
	}

	/** @return the user's roles, or null when the portal has no such user */
	public synchronized List<String> getRoles(String username) {
		return userRoles.get(username);
	}

	/** @return the user the token was issued to, or null when it was not issued for requests from the referer */
	public synchronized String getTokenUser(String token, String referer) {
		String[] issued = tokens.get(token);
		return issued != null && issued[1].equals(referer) ? issued[0] : null;
	}

	public String getUrl() {
		return "http://localhost/portal";
	}

	public String getTokenServiceUrl() {
		return getUrl() + "/tokens";
	}
}
