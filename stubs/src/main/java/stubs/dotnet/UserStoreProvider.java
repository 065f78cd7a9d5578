// Stand-in for the out-of-process user-store provider (a sign-in service of another program): users in memory, answering the store's messages.
package stubs.dotnet;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.security.impl.dotnet.UserStoreRequest;
import com.esri.arcgis.discovery.admin.security.impl.dotnet.UserStoreResponse;
import com.esri.arcgis.discovery.servicelib.AGSException;
import com.esri.arcgis.discovery.servicelib.UtilityObject;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class UserStoreProvider extends UnicastRemoteObject implements UtilityObject {
	private static final long serialVersionUID = 1L;
	private final TreeMap<String, User> users = new TreeMap<String, User>();

	public UserStoreProvider() throws RemoteException {
	}

	/**
	 * In this stub the properties are ignored.
	 */
	public void init(Map<String, String> props) {
	}

	/**
	 * Paging in this stub follows the TreeMap's username order: with 5 users, startIndex 4 and
	 * pageSize 2 give one user and hasMore false.
	 */
	public synchronized Response handleRequest(Request request) throws AGSException {
		UserStoreRequest req = (UserStoreRequest) request;
		UserStoreResponse resp = new UserStoreResponse();
		List<User> all = new ArrayList<User>(users.values());
		switch (req.type) {
		case ADD_USER:
			if (users.containsKey(req.user.getUsername())) {
				throw new AGSException("User " + req.user.getUsername() + " exists");
			}
			// fall through
		case UPDATE_USER:
			users.put(req.user.getUsername(), req.user);
			break;
		case DELETE_USER:
			users.remove(req.userName);
			break;
		case GET_USER:
			resp.user = users.get(req.userName);
			break;
		case GET_TOTAL_USERS:
			resp.totalUsers = users.size();
			break;
		case GET_ALL_USERS_PAGED:
			resp.listOfUsers = new ArrayList<User>(all.subList(Math.min(req.startIndex, all.size()), Math.min(req.startIndex + req.pageSize, all.size())));
			resp.hasMore = req.startIndex + req.pageSize < all.size();
			break;
		case GET_ALL_USERS_WITH_FILTER:
			all.removeIf(user -> !user.getUsername().contains(req.filter));
			resp.listOfUsers = new ArrayList<User>(all.subList(0, Math.min(req.maxCount, all.size())));
			resp.hasMore = req.maxCount < all.size();
			break;
		case VALIDATE_USER:
			User user = users.get(req.userName);
			resp.isUserValid = user != null && req.password != null && req.password.equals(user.getPassword());
			break;
		default: // INITIALIZE, IS_READ_ONLY: a writable store that needs no settings
		}
		return resp;
	}

	public String getID() {
		return "userstore";
	}

	public void shutdown() {
	}
}
