package com.esri.arcgis.discovery.admin.uploads;

import com.esri.arcgis.discovery.json.JSONObject;

/** An item uploaded to the site or made by it (a package): its id, file name and where the file is. */
public class Item extends JSONObject {
	private static final String ITEM_ID = "itemID";
	private static final String ITEM_NAME = "itemName";
	private static final String PATH_ON_SERVER = "pathOnServer";

	public Item() {
	}

	public Item(String json) {
		super(json);
	}

	public String getItemID() {
		return optString(ITEM_ID, null);
	}

	public void setItemID(String itemID) {
		put(ITEM_ID, itemID);
	}

	public String getItemName() {
		return optString(ITEM_NAME, null);
	}

	public void setItemName(String itemName) {
		put(ITEM_NAME, itemName);
	}

	/** @return the directory of the item's file */
	public String getPathOnServer() {
		return optString(PATH_ON_SERVER, null);
	}

	public void setPathOnServer(String path) {
		put(PATH_ON_SERVER, path);
	}
}
