// Stand-in for the java.rmi.activation API that JDK 17 removed: the called members only, no rmid.
package java.rmi.activation;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RemoteServer;
import java.rmi.server.UnicastRemoteObject;

public abstract class Activatable extends RemoteServer {
	private final ActivationID id;

	protected Activatable(ActivationID id, int port) throws RemoteException {
		this.id = id;
		UnicastRemoteObject.exportObject(this, port);
	}

	protected ActivationID getID() {
		return id;
	}

	// without rmid nothing is registered, so there is nothing to take back
	public static void unregister(ActivationID id) {
	}

	public static boolean unexportObject(Remote obj, boolean force) throws NoSuchObjectException {
		return UnicastRemoteObject.unexportObject(obj, force);
	}
}
