/*
 * Stores one record of a user name, a millisecond timestamp and a ServiceLifeCycleType, and
 * converts it to and from JSON. The JSON field names come from a static array that is built once
 * when the class loads, and both toJSON and fromJSONString read from it by index. fromJSONString
 * returns null instead of a record when its input is null or empty or has no type field, so
 * callers must check for null.
 */
package com.esri.arcgis.discovery.admin.services.lifecycle;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.services.util.ExportUtil;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

public class ServiceLifeCycleInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String USER = "";
	public static final String TIMESTAMP = "";
	public static final String LIFECYCLETYPE = "";
	
	private String user = null;
	private long timestamp = 0;
	/**
	 * Starts as UNKNOWN so that toJSON can call name() on a new instance; a null set through the
	 * setter makes that call throw NullPointerException.
	 */
	private ServiceLifeCycleType serviceLifeCycleType = ServiceLifeCycleType.UNKNOWN;
		
	private static final String[] jsonKeys;
	static {
		// the keys are stored XOR-encoded with a repeating five-value key
		String[] encoded = { "", "", "", "", "", "" };
		// Each decoded string has the same length as its stored form, because the conversion is
		// done one character at a time.
		String[] decoded = new String[encoded.length];
		for(int i = 0; i < encoded.length; i++)
		{
			char[] chars = encoded[i].toCharArray();
			for(int j = 0; j < chars.length; j++)
			{
				int mask;
				// The mask depends on the character position modulo 5, so positions 2, 7 and 12
				// all use the same mask.
				switch(j % 5)
				{
					case 0:
						mask = 94;
						break;
					case 1:
						mask = 61;
						break;
					case 2:
						mask = 99;
						break;
					case 3:
						mask = 6;
						break;
					default:
						mask = 111;
						break;
				}
				chars[j] = (char) (chars[j] ^ mask);
			}
			// intern() makes every decoded key the canonical String instance for its text.
			decoded[i] = new String(chars).intern();
		}
		jsonKeys = decoded;
	}
	
	public String getUser()
	{
		return this.user;
	}
	public void setUser(String user)
	{
		this.user = user;
	}
	
	public long getTimestamp()
	{
		return this.timestamp;
	}
	
	/**
	 * Returns the timestamp as a localized date.
	 */
	public String getDate()
	{
		// Date reads the field as milliseconds since the epoch, so the default value 0 gives the
		// epoch instant.
		return ExportUtil.getlocalizedDate(new Date(this.timestamp));
	}
	
	public void setTimestamp(long date)
	{
		this.timestamp = date;
	}
	
	public ServiceLifeCycleType getServiceLifeCycleType()
	{
		return this.serviceLifeCycleType;
	}
	
	public void setServiceLifeCycleType(ServiceLifeCycleType serviceLifeCycleType)
	{
		this.serviceLifeCycleType = serviceLifeCycleType;
	}
	
	public JSONObject toJSON()
	{
		boolean b = ServiceLifeCycleInfos.toggled;
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(jsonKeys[4], this.user);
		jsonObject.put(jsonKeys[3], this.timestamp);  
		// The type is written as its lower-case enum constant name, using Locale.ROOT so the text
		// does not depend on the default locale.
		jsonObject.put(jsonKeys[5], this.serviceLifeCycleType.name().toLowerCase(Locale.ROOT));
		if(SiteManager.toggleFlag) ServiceLifeCycleInfos.toggled = !b;
		return jsonObject;
	}
	
	public static ServiceLifeCycleInfo fromJSONString(String jsonServiceLifeCycleInfo)
	{
		// An empty input gives null here, while ServiceLifeCycleInfos.fromJSONString gives an
		// empty collection for the same input.
		if(jsonServiceLifeCycleInfo == null || jsonServiceLifeCycleInfo.isEmpty())
		{
			return null;
		}
		ServiceLifeCycleInfo serviceLifeCycleInfo = new ServiceLifeCycleInfo();
		JSONObject json = new JSONObject(jsonServiceLifeCycleInfo);
		// optString returns an empty string when the key is missing, so a record without a type is
		// rejected below.
		String serviceLifeCycleType = json.optString(jsonKeys[1]);
		if(serviceLifeCycleType.isEmpty())
		{
			return null;
		}
		if(json != null)
		{
			// Matching is case-insensitive, because the text is upper-cased before the lookup; a
			// name with no matching constant makes valueOf throw IllegalArgumentException, which
			// reaches the caller.
			serviceLifeCycleInfo.setServiceLifeCycleType(ServiceLifeCycleType.valueOf(serviceLifeCycleType.toUpperCase(Locale.ROOT)));
			serviceLifeCycleInfo.setUser(json.optString(jsonKeys[2])); 
			// optLong gives 0 when the key is missing.
			serviceLifeCycleInfo.setTimestamp(json.optLong(jsonKeys[0]));
		}
		return serviceLifeCycleInfo;		
	}	
}
