// Stand-in for the engine's GP job helper: a job's status and message are the two lines of the file named by the job's id in the job registry folder; its definition and result are files of the job's folder <jobs dir>/<job id>: "definition" (the request as submitted; for a REST job a JSON object of resourceName, operationName, operationInput, outputFormat and requestProperties), "result" and, for a REST job, "responseProperties". Requests and responses are messages as the SOAP message stand-in writes them (binary ones as its UTF-8 bytes): a request's type is its name, a response's job id its parameter "JobID". No cloud job stores.
package com.esri.arcgis.server;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.system.Message;
import com.esri.arcgis.system.XMLStream;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class GPServerHelper {
	private File registry;
	private File jobs;

	public void initJobDir(String registryPath, String jobsDir, String serviceName, String name) {
		registry = new File(registryPath);
		registry.mkdirs();
		jobs = new File(jobsDir);
	}

	public void initJobStore(String store, String serviceName, String name) throws AutomationException {
		throw new AutomationException(0x80004001, "No cloud job stores in the GP job helper stand-in");
	}

	public void writeJobStatusAndMessage(String jobID, int status, String message) throws IOException {
		Files.write(new File(registry, jobID).toPath(), (status + "\n" + message).getBytes(StandardCharsets.UTF_8));
	}

	public int getJobStatus(String jobID) throws IOException {
		return Integer.parseInt(Files.readAllLines(new File(registry, jobID).toPath()).get(0).trim());
	}

	public String getStringJobDefinition(String jobID) throws IOException {
		return new String(getBinaryJobDefinition(jobID), StandardCharsets.UTF_8);
	}

	public byte[] getBinaryJobDefinition(String jobID) throws IOException {
		return Files.readAllBytes(new File(new File(jobs, jobID), "definition").toPath());
	}

	public void getRESTJobDefinition(String jobID, String[] resourceName, String[] operationName, String[] operationInput,
			String[] outputFormat, String[] requestProperties) throws IOException {
		JSONObject definition = new JSONObject(getStringJobDefinition(jobID));
		resourceName[0] = definition.optString("resourceName", null);
		operationName[0] = definition.optString("operationName", null);
		operationInput[0] = definition.optString("operationInput", null);
		outputFormat[0] = definition.optString("outputFormat", null);
		requestProperties[0] = definition.optString("requestProperties", null);
	}

	public void writeStringJobResult(String jobID, String result) throws IOException {
		writeBinaryJobResult(jobID, result.getBytes(StandardCharsets.UTF_8));
	}

	public void writeBinaryJobResult(String jobID, byte[] result) throws IOException {
		write(jobID, "result", result);
	}

	public void writeRESTJobResult(String jobID, String responseProperties, byte[] result) throws IOException {
		write(jobID, "responseProperties", responseProperties.getBytes(StandardCharsets.UTF_8));
		write(jobID, "result", result);
	}

	public String getJobIDFromStringResponse(String response) throws Exception {
		Message message = message(response);
		return message.getString(message.find("JobID"));
	}

	public String getJobIDFromBinaryResponse(byte[] response) throws Exception {
		return getJobIDFromStringResponse(new String(response, StandardCharsets.UTF_8));
	}

	public String getStringRequestMessageType(String request) throws Exception {
		return message(request).getName();
	}

	public String getBinaryRequestMessageType(byte[] request) throws Exception {
		return getStringRequestMessageType(new String(request, StandardCharsets.UTF_8));
	}

	private void write(String jobID, String name, byte[] content) throws IOException {
		File jobDir = new File(jobs, jobID);
		jobDir.mkdirs();
		Files.write(new File(jobDir, name).toPath(), content);
	}

	private static Message message(String xml) throws Exception {
		XMLStream stream = new XMLStream();
		stream.loadFromString(xml);
		Message message = new Message();
		message.readXML(stream);
		return message;
	}
}
