// Stand-in for the engine's server object that a service host runs for a service: it answers a SOAP request with its text, after the pause that the request's env property "stubs.soc.delayMillis" names.
package stubs.soc;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.SoapRequest;
import com.esri.arcgis.discovery.SoapResponse;
import com.esri.arcgis.discovery.servicelib.UtilityObject;
import com.esri.arcgis.discovery.servicelib.impl.EmptyResponse;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Map;

public class ServerObject extends UnicastRemoteObject implements UtilityObject {
	private static final long serialVersionUID = 1L;

	public ServerObject() throws RemoteException {
	}

	public void init(Map<String, String> props) {
	}

	public Response handleRequest(Request request) {
		try {
			Thread.sleep(Long.parseLong(request.getAllEnvProperties().getOrDefault("stubs.soc.delayMillis", "0")));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return request instanceof SoapRequest ? new SoapResponse(((SoapRequest) request).getSoapRequest()) : new EmptyResponse();
	}

	public String getID() {
		return String.valueOf(hashCode());
	}

	public void shutdown() {
	}
}
