/*
 * Builds the messages passed between the app server and its actors. Each static builder wraps its
 * payload and tags it with a type, so a receiver can tell the payload's class from the type. The
 * payload is a ManagementRequest, ServiceRequest, ServiceResponse, ManagementResponse or the
 * exception. Every message gets its own fresh latch and active flag.
 */
package com.esri.arcgis.discovery.admin.rediscovery.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;

/**
 * A message between the app server and its actors. A request's latch is counted down once a server object
 * takes it (or the pool grows for it); an asker that gave up marks it inactive.
 */
public class Message {
	public enum MessageType {
		MANAGEMENT_REQUEST, MANAGEMENT_RESPONSE, SERVICE_REQUEST, SERVICE_SYNC_REQUEST, SERVICE_RESPONSE, CATALOG_REQUEST,
		CATALOG_RESPONSE, EXCEPTION
	}

	public static int flowFlag = 0;

	public MessageType type;
	public Object messageData;
	/**
	 * Starts at one, so a single countDown releases whoever waits on it.
	 */
	public CountDownLatch waitTimeoutLatch = new CountDownLatch(1);
	/**
	 * True from creation; because it is atomic, one thread can clear it while another reads it.
	 */
	public AtomicBoolean isMessageActive = new AtomicBoolean(true);

	private static Message build(MessageType type, Object data) {
		Message message = new Message();
		message.type = type;
		message.messageData = data;
		return message;
	}

	public static Message buildManagementRequest(String folderName, String serviceName, String serviceType,
			ManagementRequest.Resource resource, ManagementRequest.Event event) {
		ManagementRequest request = new ManagementRequest();
		request.folderName = folderName;
		request.serviceName = serviceName;
		request.serviceType = serviceType;
		request.resource = resource;
		request.event = event;
		return build(MessageType.MANAGEMENT_REQUEST, request);
	}

	/**
	 * The caller chooses the type, for example SERVICE_REQUEST or SERVICE_SYNC_REQUEST, while the
	 * payload is always a ServiceRequest.
	 */
	public static Message buildServiceRequest(String fqsn, Request req, MessageType type) {
		ServiceRequest request = new ServiceRequest();
		request.fqsn = fqsn;
		request.request = req;
		return build(type, request);
	}

	public static Message buildServiceResponse(Response resp, MessageType type) {
		ServiceResponse response = new ServiceResponse();
		response.response = resp;
		return build(type, response);
	}

	public static Message buildManagementResponse(ManagementResponse.ResponseStatus status, Object data) {
		ManagementResponse response = new ManagementResponse();
		response.messageResponseStatus = status;
		response.response = data;
		return build(MessageType.MANAGEMENT_RESPONSE, response);
	}

	/**
	 * Carries the exception itself as the data, under the EXCEPTION type.
	 */
	public static Message buildExceptionMessage(Exception e) {
		return build(MessageType.EXCEPTION, e);
	}
}
