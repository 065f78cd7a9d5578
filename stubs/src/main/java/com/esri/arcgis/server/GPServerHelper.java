// Stand-in for the engine's GP job helper: a job's status and message are the two lines of the file named by the job's id in the job registry folder; it serves only that (no cloud job stores, job definitions or results).
package com.esri.arcgis.server;

import com.esri.arcgis.interop.AutomationException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class GPServerHelper {
	private File registry;

	/**
	 * In this stub only registryPath is used; jobsDir, serviceName and name are ignored, and
	 * registry stays null until this runs.
	 */
	public void initJobDir(String registryPath, String jobsDir, String serviceName, String name) {
		registry = new File(registryPath);
		registry.mkdirs();
	}

	public void initJobStore(String store, String serviceName, String name) throws AutomationException {
		throw unsupported();
	}

	public void writeJobStatusAndMessage(String jobID, int status, String message) throws IOException {
		Files.write(new File(registry, jobID).toPath(), (status + "\n" + message).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Reads back only the first line that writeJobStatusAndMessage wrote; nothing in this stub
	 * returns the message line.
	 */
	public int getJobStatus(String jobID) throws IOException {
		return Integer.parseInt(Files.readAllLines(new File(registry, jobID).toPath()).get(0).trim());
	}

	public String getStringJobDefinition(String jobID) throws AutomationException {
		throw unsupported();
	}

	public byte[] getBinaryJobDefinition(String jobID) throws AutomationException {
		throw unsupported();
	}

	public void getRESTJobDefinition(String jobID, String[] resourceName, String[] operationName, String[] operationInput,
			String[] outputFormat, String[] requestProperties) throws AutomationException {
		throw unsupported();
	}

	public void writeStringJobResult(String jobID, String result) throws AutomationException {
		throw unsupported();
	}

	public void writeBinaryJobResult(String jobID, byte[] result) throws AutomationException {
		throw unsupported();
	}

	public void writeRESTJobResult(String jobID, String responseProperties, byte[] result) throws AutomationException {
		throw unsupported();
	}

	public String getJobIDFromStringResponse(String response) throws AutomationException {
		throw unsupported();
	}

	public String getJobIDFromBinaryResponse(byte[] response) throws AutomationException {
		throw unsupported();
	}

	public String getStringRequestMessageType(String request) throws AutomationException {
		throw unsupported();
	}

	public String getBinaryRequestMessageType(byte[] request) throws AutomationException {
		throw unsupported();
	}

	private static AutomationException unsupported() {
		return new AutomationException(0x80004001, "Not served by the GP job helper stand-in");
	}
}
