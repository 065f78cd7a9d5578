/*
 * Holds a set of ServiceLifeCycleInfo records in the order they were added, and keeps the largest
 * timestamp seen as the last-modified stamp. add replaces an earlier record of the same type and
 * raises the stamp. getLastModifiedTimeStamp recomputes the stamp from the records only when it is
 * still 0. fromJSONString rebuilds the set through add, so parsed data follows the same
 * replacement and stamp rules. toJSON writes each record through ServiceLifeCycleInfo.toJSON, then
 * writes the stamp.
 */
package com.esri.arcgis.discovery.admin.services.lifecycle;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.services.util.ExportUtil;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class ServiceLifeCycleInfos implements Serializable 
{
	private static final long serialVersionUID = 1L;
	public static final String ESRI_LIFECYCLE_FILE = "lifecycleinfos.json";
	public static final String LIFECYCLE_INFOS = "lifecycleinfos";
	public static final String LIFECYCLE_LASTMODIFIED = "lastmodified";

	/**
	 * LinkedHashSet keeps insertion order, which toJSON follows. ServiceLifeCycleInfo does not
	 * override equals, so the set compares by identity, and duplicate types are removed by add
	 * instead of by the set.
	 */
	private Set<ServiceLifeCycleInfo> infos = new LinkedHashSet<ServiceLifeCycleInfo>();
	/**
	 * A value of 0 means the stamp has not been computed yet (see getLastModifiedTimeStamp).
	 */
	private long lastModifiedStamp = 0;
	
	private static final String[] jsonKeys;
	static {
		// the keys are stored XOR-encoded with a repeating five-value key
		String[] encoded = { "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for(int i = 0; i < encoded.length; i++)
		{
			char[] chars = encoded[i].toCharArray();
			for(int j = 0; j < chars.length; j++)
			{
				int mask;
				switch(j % 5)
				{
					case 0:
						mask = 86;
						break;
					case 1:
						mask = 84;
						break;
					case 2:
						mask = 57;
						break;
					case 3:
						mask = 28;
						break;
					default:
						mask = 90;
						break;
				}
				chars[j] = (char) (chars[j] ^ mask);
			}
			decoded[i] = new String(chars).intern();
		}
		jsonKeys = decoded;
	}
	
	// control-flow switch; stays false in normal operation
	public static boolean toggled;
	
	public Set<ServiceLifeCycleInfo> getInfos()
	{
		return this.infos;
	}
	
	public void setInfos(Set<ServiceLifeCycleInfo> infos)
	{
		// Replaces the set reference but leaves lastModifiedStamp as it was.
		this.infos = infos;
	}
	
	public void add(ServiceLifeCycleInfo serviceLifeCycleInfo)
	{
		boolean b = ServiceLifeCycleInfos.toggled;
		if(serviceLifeCycleInfo == null)
		{
			return;
		}
		if(this.infos.size() > 0)
		{
			for(ServiceLifeCycleInfo si: this.infos)
			{
				if(si != null && si.getServiceLifeCycleType() == serviceLifeCycleInfo.getServiceLifeCycleType())
				{
					// The loop stops right after the removal, so the iterator is not advanced
					// again on the changed set, which would throw ConcurrentModificationException.
					this.infos.remove(si);
					if(!b) 
					{
						break;
					}
				}
				if(b) 
				{
					break;
				}
			}
		}
		// A replacement goes to the end of the order. For example, adding CREATED, then EDITED,
		// then a new CREATED gives the order EDITED, CREATED.
		this.infos.add(serviceLifeCycleInfo);
		long timestamp = serviceLifeCycleInfo.getTimestamp();
		// The stamp only ever increases. Adding records with timestamps 100 and then 50 leaves it
		// at 100, even when the 50 record replaced the 100 one.
		if(timestamp > this.lastModifiedStamp)
		{
			this.lastModifiedStamp = timestamp;
		}
	}
	
	public ServiceLifeCycleInfo getInfo(ServiceLifeCycleType serviceLifeCycleType)
	{
		if(this.infos.size() > 0)
		{
			for(ServiceLifeCycleInfo si: this.infos)
			{
				if(si == null)
				{
					continue;
				}
				if(si.getServiceLifeCycleType() == serviceLifeCycleType)
				{
					return si;
				}
			}
		}
		return null;
	}
	
	public long getLastModifiedTimeStamp()
	{
		boolean b = ServiceLifeCycleInfos.toggled;
		// The scan runs only while the stamp is 0, for example after setInfos on a new instance.
		// The maximum it finds is kept for later calls.
		if(this.lastModifiedStamp == 0 && this.infos.size() > 0)
		{
			for(ServiceLifeCycleInfo si: this.infos)
			{
				if(si != null)
				{
					long timeStamp = si.getTimestamp();
					if(timeStamp > this.lastModifiedStamp)
					{
						this.lastModifiedStamp = timeStamp;
					}
				}
				if(b) 
				{
					break;
				}
			}
		}
		return this.lastModifiedStamp;
	}
	
	public long getLastEditedTimeStamp()
	{
		boolean b = ServiceLifeCycleInfos.toggled;
		long editedStamp = 0; 
		for(ServiceLifeCycleInfo si: this.infos)
		{
			if(si != null)
			{
				ServiceLifeCycleType serviceLifeCycleType = si.getServiceLifeCycleType();
				// Only CREATED, EDITED and RENAMED records count. If the set has none of these,
				// the result is 0.
				if(serviceLifeCycleType.equals(ServiceLifeCycleType.CREATED) || serviceLifeCycleType.equals(ServiceLifeCycleType.EDITED) || serviceLifeCycleType.equals(ServiceLifeCycleType.RENAMED))
				{
					if(si.getTimestamp() > editedStamp)
						editedStamp = si.getTimestamp();
				}
			}
			if(b) 
			{
				break;
			}
		}
		return editedStamp;
	}
	
	public String getLastModifiedDate()
	{
		// Reads the field directly, so it shows the epoch until add or getLastModifiedTimeStamp
		// has set the stamp.
		return ExportUtil.getlocalizedDate(new Date(this.lastModifiedStamp));
	}
	
	public JSONObject toJSON()
	{
		boolean b = ServiceLifeCycleInfos.toggled;
		JSONObject jsonObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		for(ServiceLifeCycleInfo si: this.infos)
		{
			jsonArray.put(si.toJSON());	
			if(b) 
			{
				SiteManager.toggleFlag = !SiteManager.toggleFlag;
				break;
			}
		}
		jsonObject.put(jsonKeys[1], jsonArray);
		// Goes through the getter, so a stamp of 0 is recomputed from the records before it is
		// written.
		jsonObject.put(jsonKeys[0], this.getLastModifiedTimeStamp());
		return jsonObject;
	}
	
	public static ServiceLifeCycleInfos fromJSONString(String jsonServiceLifeCycleInfos)
	{
		boolean b = ServiceLifeCycleInfos.toggled;
		ServiceLifeCycleInfos objects = new ServiceLifeCycleInfos();
		if(jsonServiceLifeCycleInfos == null || jsonServiceLifeCycleInfos.isEmpty())
		{
			return objects;
		}
		JSONObject json = new JSONObject(jsonServiceLifeCycleInfos);
		if(json != null)
		{
			// The stored stamp is read first; the add calls below can still raise it when a record
			// is newer.
			objects.lastModifiedStamp = json.optLong(jsonKeys[2]);
			JSONArray jsonArray = json.optJSONArray(jsonKeys[3]);

			if(jsonArray != null)
			{
				for(int i=0; i<jsonArray.length(); i++)
				{
					// Each element is turned back into a string and parsed. Elements with no type
					// give null and are skipped, and a later element of the same type replaces an
					// earlier one through add.
					ServiceLifeCycleInfo object = ServiceLifeCycleInfo.fromJSONString(jsonArray.optJSONObject(i).toString());
					if(object != null)
					{
						objects.add(object);
					}
					if(b) 
					{
						break;
					}
				}
			}
		}
		return objects;
	}	
}
