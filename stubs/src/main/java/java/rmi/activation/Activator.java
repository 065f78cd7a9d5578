// Stand-in for the java.rmi.activation API that JDK 17 removed: the type ActivationID is given, no rmid.
package java.rmi.activation;

import java.rmi.Remote;

public interface Activator extends Remote {
}
