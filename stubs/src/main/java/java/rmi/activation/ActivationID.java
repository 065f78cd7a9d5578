// Stand-in for the java.rmi.activation API that JDK 17 removed: the called members only, no rmid.
package java.rmi.activation;

public class ActivationID {
}
