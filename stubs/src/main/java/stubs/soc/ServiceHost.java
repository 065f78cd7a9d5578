// Stand-in for the service host process that the RMI activation system starts: it creates the server context and hands back its stub.
package stubs.soc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.rmi.MarshalledObject;
import java.rmi.Remote;
import java.rmi.activation.ActivationID;
import java.rmi.server.RemoteObject;

public class ServiceHost {
	/** args: the server context class, the file to write its stub to. Runs until the context exits the JVM. */
	public static void main(String[] args) throws Exception {
		Remote context = (Remote) Class.forName(args[0]).getConstructor(ActivationID.class, MarshalledObject.class)
				.newInstance(new ActivationID(), null);
		File part = new File(args[1] + ".part");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(part))) {
			out.writeObject(RemoteObject.toStub(context));
		}
		part.renameTo(new File(args[1]));
	}
}
