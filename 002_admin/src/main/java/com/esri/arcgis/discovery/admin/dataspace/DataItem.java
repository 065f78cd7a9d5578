package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.util.XMLUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Element;

/**
 * An item of the dataspace tree at a path such as /root/child: its type, id, the number of references to it
 * (services that use it) and its child items. A root item's path has one part.
 */
public class DataItem implements Comparable<DataItem> {
	/** Control flag; stays false. */
	public static boolean controlFlag;

	private static final String PATH = "path";
	private static final String TYPE = "type";
	private static final String ID = "id";
	private static final String REF_COUNT = "refCount";

	private final String path;
	private final DataItemType type;
	private String id;
	private int refCount;
	private final SortedSet<DataItem> children = new TreeSet<DataItem>();

	private DataItem(String path, DataItemType type) {
		this.path = normalizePath(path);
		this.type = type;
	}

	public static class Builder {
		private final String path;
		private final DataItemType type;

		public Builder(String path, DataItemType type) {
			this.path = path;
			this.type = type;
		}

		public DataItem build() {
			return new DataItem(path, type);
		}
	}

	/** @return the path with one leading separator and none at its end */
	public static String normalizePath(String path) {
		return "/" + path.replaceAll("^/+|/+$", "");
	}

	public static boolean isRootItemPath(String path) {
		return normalizePath(path).lastIndexOf('/') == 0;
	}

	public String getPath() {
		return path;
	}

	public DataItemType getType() {
		return type;
	}

	public boolean isRootItem() {
		return isRootItemPath(path);
	}

	public String getParentPath() {
		return path.substring(0, path.lastIndexOf('/'));
	}

	public Collection<DataItem> getChildren() {
		return Collections.unmodifiableCollection(children);
	}

	/** Adds a descendant under its parent in this item's tree. */
	public DataItemRegisterResult registerItem(DataItem item) {
		DataItem parent = findItemByPath(item.getParentPath());
		if (parent == null) {
			return DataItemRegisterResult.PARENT_NOT_REGISTERED;
		}
		return parent.children.add(item) ? DataItemRegisterResult.SUCCESS : DataItemRegisterResult.EXISTS;
	}

	public boolean removeChild(DataItem item) {
		return children.remove(item);
	}

	/** @return the references to this item and to all its descendants */
	public int computeTotalRefCount() {
		int total = refCount;
		for (DataItem child : children) {
			total += child.computeTotalRefCount();
		}
		return total;
	}

	/** @return this item or the descendant at the path, or null */
	public DataItem findItemByPath(String itemPath) {
		itemPath = normalizePath(itemPath);
		if (path.equals(itemPath)) {
			return this;
		}
		for (DataItem child : children) {
			if (itemPath.startsWith(child.path + "/") || itemPath.equals(child.path)) {
				return child.findItemByPath(itemPath);
			}
		}
		return null;
	}

	/** @return this item or the descendant with the id, or null */
	public DataItem findItemById(String itemId) {
		if (itemId.equals(id)) {
			return this;
		}
		for (DataItem child : children) {
			DataItem item = child.findItemById(itemId);
			if (item != null) {
				return item;
			}
		}
		return null;
	}

	/** @return this item and its descendants that are of one of the types (of any type, when none are given) */
	public Collection<DataItem> findItemsByTypes(Collection<DataItemType> types) {
		List<DataItem> items = new LinkedList<DataItem>();
		if (types.isEmpty() || types.contains(type)) {
			items.add(this);
		}
		for (DataItem child : children) {
			items.addAll(child.findItemsByTypes(types));
		}
		return items;
	}

	/** @return the item and its descendants read from an item element */
	public static DataItem fromXml(Element element) {
		DataItem item = new DataItem(element.getAttribute(PATH), DataItemType.valueOf(element.getAttribute(TYPE)));
		item.id = element.hasAttribute(ID) ? element.getAttribute(ID) : null;
		item.refCount = element.hasAttribute(REF_COUNT) ? Integer.parseInt(element.getAttribute(REF_COUNT)) : 0;
		for (Element child : XMLUtil.getChildElements(element, XmlNode.ITEM.getName())) {
			item.children.add(fromXml(child));
		}
		return item;
	}

	/** Appends the item and its descendants to the parent element. */
	public void toXml(Element parent) {
		Element element = parent.getOwnerDocument().createElement(XmlNode.ITEM.getName());
		element.setAttribute(PATH, path);
		element.setAttribute(TYPE, type.name());
		if (id != null) {
			element.setAttribute(ID, id);
		}
		element.setAttribute(REF_COUNT, String.valueOf(refCount));
		parent.appendChild(element);
		for (DataItem child : children) {
			child.toXml(element);
		}
	}

	@Override
	public int compareTo(DataItem other) {
		return path.compareTo(other.path);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DataItem && path.equals(((DataItem) o).path);
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}

	@Override
	public String toString() {
		return path + " (" + type + ", " + refCount + ")";
	}

	/** @return the item and its descendants, one a line */
	public String deepToString() {
		StringBuilder sb = new StringBuilder(toString());
		for (DataItem child : children) {
			sb.append("\n").append(child.deepToString());
		}
		return sb.toString();
	}
}
