/*
 * Holds the outcome of validating one data item (its name, its path, a pass/fail flag and a
 * message) and moves such outcomes to and from JSON and log text. A result is created with a name
 * and a path. putIsValid then sets the flag and, if no message exists yet, a default one;
 * putMessage can replace that message. convertToJSON wraps a list under a machine name with an
 * overall status that fails if any item fails, and convertFromJSON reads the item array back one
 * entry at a time through fromJSON. JSON keys and default message parts come from a string table
 * decoded once at class load.
 */
package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

import java.util.ArrayList;
import java.util.List;

public class DataItemValidationResult
{
	public static final String STATUS_SUCCEESS = "success";
	public static final String STATUS_ERROR = "error";

	public static final String STATE_SUCCEEDED = "SUCCEEDED";
	public static final String STATE_FAILED = "FAILED";

	public static final String TAG_MACHINE = "machine";
	public static final String TAG_MACHINES = "machines";
	public static final String TAG_DATAITEMS = "dataItems";
	public static final String TAG_DATAITEM = "dataItem";
	public static final String TAG_PATH = "path";
	public static final String TAG_STATUS = "status";
	public static final String TAG_STATE = "validationState";
	public static final String TAG_MESSAGE = "message";

	/**
	 * the data item being validated.
	 */
	private String dataItem = null;
	/**
	 * path of the data item.
	 */
	private String dataPath = null;
	/**
	 * true if the item passed validation.
	 */
	private boolean valid = false;
	/**
	 * Validation message
	 */
	private String message = null;

	/**
	 * Decoded string table.
	 */
	private static final String[] STRINGS;

	static
	{
		// Each entry is decoded exactly once, when the class loads, so every later lookup is a
		// plain array read.
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		STRINGS = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			STRINGS[i] = decode(encoded[i]);
		}
	}

	/**
	 * Reverses the XOR encoding of an entry of the string table.
	 */
	private static String decode(String encoded)
	{
		// The key cycles through five values by character position, so index 7 uses the case-2 key
		// (7 % 5 = 2); XOR with the same sequence restores the text.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
			case 0:
				key = 94;
				break;
			case 1:
				key = 100;
				break;
			case 2:
				key = 114;
				break;
			case 3:
				key = 30;
				break;
			default:
				key = 86;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning lets equal decoded strings share one instance.
		return new String(chars).intern();
	}

	/**
	 * No checks are made here; valid starts false and message null until putIsValid or putMessage
	 * runs.
	 */
	public DataItemValidationResult(String dataItem, String dataPath) throws Exception
	{
		this.dataItem = dataItem;
		this.dataPath = dataPath;
	}

	public String getDataPath()
	{
		return this.dataPath;
	}

	public String getDataItem()
	{
		return this.dataItem;
	}

	public String getMessage()
	{
		return this.message;
	}

	public void putMessage(String msg)
	{
		this.message = msg;
	}

	public boolean isValid()
	{
		return this.valid;
	}

	public void putIsValid(boolean valid)
	{
		this.valid = valid;
		/*
		 * Put a default message if one not set
		 */
		if (message == null)
		{
			// The default is added only while message is null, so a message set earlier through
			// putMessage survives. A second call with a different flag does not refresh the
			// default, so putIsValid(false) followed by putIsValid(true) keeps the failure text.
			message = STRINGS[17] + (valid ? STRINGS[16] : STRINGS[15]);
		}
	}

	public JSONObject toJSON()
	{
		JSONObject res = new JSONObject();

		res.put(STRINGS[4], this.dataItem);
		res.put(STRINGS[3], this.dataPath);
		// The boolean flag is written out as SUCCEEDED or FAILED.
		res.put(STRINGS[1], this.valid ? STATE_SUCCEEDED : STATE_FAILED);
		res.put(STRINGS[2], this.message);

		return res;
	}

	public static DataItemValidationResult fromJSON(JSONObject res) throws Exception
	{
		Args.checkForNull(res);

		DataItemValidationResult itemDiscRes = new DataItemValidationResult(res.getString(STRINGS[11]),
				res.getString(STRINGS[12]));

		try
		{
			// The status is compared without regard to case, and any other value marks the item
			// invalid. Either way, putIsValid first installs a default message.
			if (res.getString(STRINGS[14]).equalsIgnoreCase(STRINGS[13]))
			{
				itemDiscRes.putIsValid(true);
			} else
			{
				itemDiscRes.putIsValid(false);
			}
		} catch (Exception e)
		{
			throw e;
		}

		String msg = res.optString(STRINGS[10]);
		try
		{
			// A non-empty message replaces that default; an empty one keeps it.
			if (msg.isEmpty() == false)
			{
				itemDiscRes.putMessage(msg);
			}
		} catch (Exception e)
		{
			throw e;
		}
		return itemDiscRes;
	}

	public static List<DataItemValidationResult> convertFromJSON(JSONObject items) throws Exception
	{
		Args.checkForNull(items);
		List<DataItemValidationResult> result = new ArrayList<DataItemValidationResult>();
		JSONArray dataItems = items.getJSONArray(STRINGS[0]);

		// Items are read in array order, so the list keeps the JSON order.
		for (int i = 0; i < dataItems.length(); i++)
		{
			DataItemValidationResult dataItem = DataItemValidationResult.fromJSON(dataItems.getJSONObject(i));
			result.add(dataItem);
		}
		return result;
	}

	public static JSONObject convertToJSON(List<DataItemValidationResult> items, String machineName)
	{
		// Starts true and flips on the first invalid item, so an empty list reports the success
		// status.
		boolean itemsValidated = true;
		/*
		 * Process each item and store it in a temporary JSONArray
		 */
		JSONArray resultItems = new JSONArray();
		for (DataItemValidationResult item : items)
		{
			resultItems.put(item.toJSON());
			if (!item.isValid())
			{
				itemsValidated = false;
			}
		}
		JSONObject itemDiscoveryResultObject = new JSONObject();

		itemDiscoveryResultObject.put(STRINGS[6], machineName);
		itemDiscoveryResultObject.put(STRINGS[7], itemsValidated ? STRINGS[8] : STRINGS[9]);
		itemDiscoveryResultObject.put(STRINGS[5], resultItems);

		return itemDiscoveryResultObject;
	}

	public static String convertToString(List<DataItemValidationResult> items, String machineName)
	{
		boolean itemsValidated = true;
		// Stays empty when every item is valid or the list is empty. Otherwise it collects the
		// toString of each invalid item, one per line, into the failure message for the machine.
		String msg = "";
		for (DataItemValidationResult item : items)
		{
			if (!item.isValid())
			{
				itemsValidated = false;
				msg += item.toString() + "\n";
			}
		}
		if (!itemsValidated)
		{
			msg = AgsadminLogCode.IMPORT_SITE_DATA_STORE_VALIDATION_FAILED.params(machineName, msg).message();
		}
		return msg;
	}

	public static DataItemValidationResult convertFromJSON1(JSONObject items) throws Exception
	{
		Args.checkForNull(items);
		List<DataItemValidationResult> res = convertFromJSON(items);
		// Only the first entry is returned, and an empty array makes get(0) throw
		// IndexOutOfBoundsException.
		return res.get(0);
	}

	public static JSONObject convertToJSON1(DataItemValidationResult item, String machineName)
	{
		List<DataItemValidationResult> items = new ArrayList<DataItemValidationResult>();
		items.add(item);
		// The single item goes into a one-element list so the output has the same shape as
		// convertToJSON.
		return convertToJSON(items, machineName);
	}

	public static List<DataItemValidationResult> getAllInvalid(List<DataItemValidationResult> items)
	{
		List<DataItemValidationResult> invalidItems = new ArrayList<DataItemValidationResult>();
		// A null or empty input yields a new empty list, never null.
		if (items != null && items.size() > 0)
		{
			for (DataItemValidationResult item : items)
			{
				if (!item.isValid())
				{
					invalidItems.add(item);
				}
			}
		}
		return invalidItems;
	}

	@Override
	public String toString()
	{
		// Invalid results report name, path and message; valid ones report only the name.
		if (!this.valid)
		{
			return AgsadminLogCode.IMPORT_SITE_DATA_ITEM_VALIDATION_MSG.params(this.dataItem, this.dataPath,
					this.message).message();
		} else
		{
			return AgsadminLogCode.IMPORT_SITE_DATA_ITEM_VALDIATION_SUCCEEDED.params(this.dataItem).message();
		}
	}

}
