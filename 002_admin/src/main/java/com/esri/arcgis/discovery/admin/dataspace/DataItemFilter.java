package com.esri.arcgis.discovery.admin.dataspace;

import java.util.Collection;

/**
 * What to find in a dataspace: root items of the types (TYPES_ONLY), children of a parent (PARENT), descendants of
 * an ancestor (ANCESTOR), each of the types (none: any), or the item of an id (ID).
 */
public class DataItemFilter {
	public enum FilterType {
		TYPES_ONLY, PARENT, ANCESTOR, ID
	}

	private final FilterType filterType;
	private final String parentPath;
	private final Collection<DataItemType> types;
	private final String id;

	public DataItemFilter(FilterType filterType, String parentPath, Collection<DataItemType> types, String id) {
		this.filterType = filterType;
		this.parentPath = parentPath;
		this.types = types;
		this.id = id;
	}

	public FilterType getFilterType() {
		return filterType;
	}

	public String getParentPath() {
		return parentPath;
	}

	public Collection<DataItemType> getTypes() {
		return types;
	}

	public String getId() {
		return id;
	}
}
