package com.esri.arcgis.discovery.admin.services.iteminfo;

import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/** The item information of a service (description, summary, tags, thumbnail name) and a thumbnail to keep with it. */
public class ServiceItemInfo extends JSONObject {
	/** The folder of a service's item files that holds its thumbnail. */
	public static final String THUMBNAIL_DIR = "thumbnail";
	private static final String THUMBNAIL = "thumbnail";

	private InputStream thumbnailData;

	public ServiceItemInfo(String json) {
		super(json);
	}

	/** @return the properties of the item information, each value as text */
	public static Map<String, Object> toMap(ServiceItemInfo itemInfo) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (String key : itemInfo.keySet()) {
			map.put(key, itemInfo.getString(key));
		}
		return map;
	}

	public String getThumbnailFilename() {
		return optString(THUMBNAIL, null);
	}

	public void setThumbnailFilename(String fileName) {
		put(THUMBNAIL, fileName);
	}

	public InputStream getThumbnailData() {
		return thumbnailData;
	}

	public void setThumbnailData(InputStream thumbnailData) {
		this.thumbnailData = thumbnailData;
	}

	/** A file kept with a service's item information, open for reading. */
	public static class UploadContent {
		private final InputStream contentStream;

		public UploadContent(InputStream contentStream) {
			this.contentStream = contentStream;
		}

		public InputStream getContentStream() {
			return contentStream;
		}

		public void close() throws IOException {
			contentStream.close();
		}
	}
}
