package com.esri.arcgis.discovery.security.manager;

import com.esri.arcgis.discovery.security.util.Util;
import com.esri.arcgis.discovery.util.StreamUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles Stream Merging
 * 
 */
public class StreamManager 
{

	/**
	 * Stream Parameters
	 */
	private Map<String, HttpServletRequest> requests = new ConcurrentHashMap<String, HttpServletRequest>();
	private Map<String, HttpServletResponse> responses = new ConcurrentHashMap<String, HttpServletResponse>();
	private Map<String, CountDownLatch> latches = new ConcurrentHashMap<String, CountDownLatch>();

	

	public static final String RESPONSE_CONTENT_TYPE = "";//$NON-NLS-1$
	public static final String RESPONSE_BUFFER_SIZE = "";//$NON-NLS-1$
	public static final String RESPONSE_CHARACTER_ENCODING = "";//$NON-NLS-1$

	/**
	 * Encoded string table, decoded once on class load
	 */
	private static final String[] strings;

	static
	{
		String[] encoded = new String[] { "", "", "", "", "", "", "", "", "", "" };//$NON-NLS-1$
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			strings[i] = decode(encoded[i]);
		}
	}

	/**
	 * XORs each character with a repeating five-value key
	 * 
	 * @param encoded
	 * @return
	 */
	private static String decode(final String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
			case 0:
				key = 95;
				break;
			case 1:
				key = 6;
				break;
			case 2:
				key = 50;
				break;
			case 3:
				key = 40;
				break;
			default:
				key = 120;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	/**
	 * Check if the current Request is Stream Request
	 * 
	 * @param request
	 * @return
	 */
	public boolean isStreamRequest(final HttpServletRequest request)
	{
			return true;
	}

	/**
	 * Check if the current Request is Stream Response
	 * 
	 * @param request
	 * @return
	 */
	public String isStreamResponse(final HttpServletRequest request)
	{
		return Util.getParamIgnoreCase(strings[9], request);
	}

	/**
	 * Read from a Stream Request
	 * 
	 * @param token
	 * @param request
	 * @throws Exception
	 */
	public void readFromRequest(final String token, final HttpServletRequest request)
			throws Exception
	{

		/**
		 * Put in Stream Parameter Map
		 */
		requests.put(token, request);
		
		/**
		 * Response must already be registered
		 */		
		if(!responses.containsKey(token))
				throw new Exception(strings[0] + token + strings[1]);

		writeStream(token);

	}

	/**
	 * Set Stream Response
	 * 
	 * @param token
	 * @param response
	 */
	public void writeToResponse(final String token,
			final HttpServletResponse response)
	{
		
		/**
		 * Put in Stream Parameter Map
		 */
		responses.put(token, response);

		/**
		 * Released once the request stream has been written
		 */
		latches.put(token, new CountDownLatch(1));

	}

	/**
	 * Responding thread waits for blocking request to read from response stream
	 * 
	 * @param token
	 * @param time
	 * @param timeUnit
	 * @throws InterruptedException
	 */
	public void await(final String token, final long time,
			final TimeUnit timeUnit) throws InterruptedException
	{
		
		if(!latches.containsKey(token)) 
			return;
		
		if (time <= 0l)
			latches.get(token).await();
		else
			latches.get(token).await(time, timeUnit);

	}

	/**
	 * Request thread merges information if response stream is in process
	 * 
	 * @param token
	 * @param time
	 * @param timeUnit
	 * @return
	 * @throws InterruptedException
	 */
	public boolean awaitIfMergeInProgress(final String token, final long time,
			final TimeUnit timeUnit) throws InterruptedException
	{
		if(!requests.containsKey(token)) 
		{
			requests.remove(token);
			responses.remove(token);
			latches.remove(token);
			return false;
		}
		
		if(!responses.containsKey(token)) 
		{
			requests.remove(token);
			responses.remove(token);
			latches.remove(token);
			return false;
		}	
		
		await(token, time, timeUnit);
		return true;

	}

	/**
	 * Merging output data of two servlet paths
	 * 
	 * @param token
	 * @throws Exception
	 */	
	private void writeStream(final String token) throws Exception
	{

		try
		{
			if(!requests.containsKey(token)||!responses.containsKey(token)) 
				return;
			
			/**
			 * Get request and response
			 */
			HttpServletRequest request = requests.get(token);
			HttpServletResponse response = responses.get(token);
			
			response.setHeader(strings[3], strings[2]);
			
			/**
			 * Set the response content type from a request header,
			 * falling back to the request content type
			 */
			String contentType = request.getHeader(strings[6]);
			if (contentType == null) {
				contentType = request.getContentType();
			}
			try
			{
			response.setContentType(contentType);
			
			
			if (request.getHeader(strings[7]) != null) {
				response.setBufferSize(Integer.parseInt(
						request.getHeader(strings[8])));
			}
			}catch(Exception exception)
			{
				throw exception;
			}

			/**
			 * Charset
			 */
			String characterEncoding = request.getHeader(strings[4]);
			if (characterEncoding == null) {
				characterEncoding = strings[5];
			}

			/**
			 * Set the response character encoding from the request header,
			 * otherwise to the default encoding.
			 */
			response.setCharacterEncoding(characterEncoding); 

			/**
			 * Stream to Stream
			 */
			StreamUtil.writeToStreamNoBuffer(request.getInputStream(), response.getOutputStream());

		} finally
		{
			/**
			 * Free Memory
			 */
			requests.remove(token);
			responses.remove(token);
			latches.get(token).countDown();
			latches.remove(token);
		}
	}
}
