package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Dataspace is a tree of DataItems. This class exposes functionality such as register, unregister, find operations on
 * the dataspace tree
 */
public final class Dataspace
{
	private SortedSet<DataItem> rootItems = new TreeSet<DataItem>();

	/**
	 * Decoded string table.
	 */
	private static final String[] STRINGS;

	static
	{
		String[] encoded = { "", "", "", "", "", "" };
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
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
			case 0:
				key = 27;
				break;
			case 1:
				key = 98;
				break;
			case 2:
				key = 95;
				break;
			case 3:
				key = 40;
				break;
			default:
				key = 93;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	private Dataspace()
	{
	}

	public Collection<DataItem> getRootItems()
	{
		return Collections.unmodifiableCollection(this.rootItems);
	}

	/**
	 * This method is used to convert the root items to JSON format.
	 * 
	 * @return - A JSON object holding an array of the paths of registered root items.
	 */
	public JSONObject toRootItemsJson()
	{
		JSONArray rootItemsJson = new JSONArray();
		for (DataItem rootItem : rootItems)
		{
			rootItemsJson.put(rootItem.getPath());
		}
		JSONObject rootItemsDesc = new JSONObject();
		rootItemsDesc.put(STRINGS[5], rootItemsJson);
		return rootItemsDesc;
	}

	/**
	 * Adds specified data item to the items tree under appropriate parent.
	 * 
	 * @param item a root item or a descendant whose parent is already registered.
	 * @return DataItemRegisterResult which provides information about the register operation.
	 */
	public DataItemRegisterResult registerItem(DataItem item)
	{
		Args.checkForNull(item);
		if (item.isRootItem())
		{
			return this.rootItems.add(item) ? DataItemRegisterResult.SUCCESS : DataItemRegisterResult.EXISTS;
		}
		DataItem[] rootItemsArray = this.rootItems.toArray(new DataItem[0]);
		DataItem key = createItemFromPath(item.getPath());
		// get appropriate parent
		int loc = Arrays.binarySearch(rootItemsArray, key);
		if (loc < 0)
		{
			return DataItemRegisterResult.PARENT_NOT_REGISTERED;
		}
		DataItem parent = rootItemsArray[loc];
		return parent.registerItem(item);
	}

	/**
	 * Removes specified data item from dataspace unless it is still referenced.
	 * 
	 * @param path path of item which needs to be removed from dataspace
	 * @return can be DOES_NOT_EXIST, HAS_REFERENCES, SUCCESS
	 */
	public DataItemUnregisterResult unregisterItem(String path)
	{
		Args.checkForNull(path);
		if (DataItem.isRootItemPath(path))
		{
			DataItem[] rootItemsArray = this.rootItems.toArray(new DataItem[0]);
			DataItem key = createItemFromPath(path);
			int loc = Arrays.binarySearch(rootItemsArray, key);
			if (loc < 0)
			{
				return DataItemUnregisterResult.DOES_NOT_EXIST;
			}
			DataItem dataItem = rootItemsArray[loc];
			if (dataItem.computeTotalRefCount() > 0)
			{
				return DataItemUnregisterResult.HAS_REFERENCES;
			}
			return this.rootItems.remove(dataItem) ? DataItemUnregisterResult.SUCCESS
					: DataItemUnregisterResult.DOES_NOT_EXIST;
		}
		DataItem item = findItemByPath(path);
		if (item == null)
		{
			return DataItemUnregisterResult.DOES_NOT_EXIST;
		}
		if (item.computeTotalRefCount() > 0)
		{
			return DataItemUnregisterResult.HAS_REFERENCES;
		}
		DataItem parent = findItemByPath(item.getParentPath());
		return parent.removeChild(item) ? DataItemUnregisterResult.SUCCESS
				: DataItemUnregisterResult.DOES_NOT_EXIST;
	}

	/**
	 * <code>
	 * 		/rootItem1/childItem1/subChildItem1  
	 * 			    /subChildItem2
	 *		/rootItem2/childItem2/subChildItem3 
	 *							  		/subChildItem4 
	 *			 /childItem3 
	 *			 /childItem4 
	 * </code> For specified path, find item in this tree. If its not found, then return null.
	 * 
	 * @param path path of item which needs to be searched for in dataspace
	 * @return DataItem if found else null
	 */
	public DataItem findItemByPath(String path)
	{
		Args.checkForNull(path);
		path = DataItem.normalizePath(path);
		// find root item
		DataItem[] rootItemsArray = this.rootItems.toArray(new DataItem[0]);
		DataItem key = createItemFromPath(path);
		int loc = Arrays.binarySearch(rootItemsArray, key);
		if (loc < 0)
		{
			return null;
		}
		DataItem rootItem = rootItemsArray[loc];
		// find item in root item hierarchy
		DataItem item = rootItem.findItemByPath(path);
		return item;
	}

	/**
	 * find data items matching given filter
	 * 
	 * @param filter DataItemFilter
	 * @return the items matching the filter, or an empty collection.
	 */
	public Collection<DataItem> findItems(DataItemFilter filter)
	{
		Args.checkForNull(filter);

		if (filter.getFilterType() == DataItemFilter.FilterType.TYPES_ONLY)
		{
			return findRootItemsByTypes(filter);
		} else if (filter.getFilterType() == DataItemFilter.FilterType.PARENT)
		{
			return findChildrenByTypes(filter);
		} else if (filter.getFilterType() == DataItemFilter.FilterType.ANCESTOR)
		{
			return findChildItemsByTypes(filter);
		} else if (filter.getFilterType() == DataItemFilter.FilterType.ID)
		{
			return findItemsById(filter);
		}

		return Collections.emptyList();
	}

	private Collection<DataItem> findChildItemsByTypes(DataItemFilter filter)
	{
		DataItem item = findItemByPath(filter.getParentPath());
		if (item == null)
		{
			return Collections.emptyList();
		}
		Collection<DataItemType> types = filter.getTypes();
		Collection<DataItem> children = item.getChildren();
		List<DataItem> result = new LinkedList<DataItem>();
		for (DataItem child : children)
		{
			result.addAll(child.findItemsByTypes(types));
		}
		return result;
	}

	private Collection<DataItem> findChildrenByTypes(DataItemFilter filter)
	{
		Collection<DataItemType> types = filter.getTypes();
		Collection<DataItem> children = null;

		// find all root items
		String parentPath = filter.getParentPath();
		if (parentPath.equals(""))
		{
			children = this.rootItems;
		} else
		{
			DataItem item = findItemByPath(parentPath);
			if (item == null)
			{
				return Collections.emptyList();
			}
			children = item.getChildren();
		}
		// if types is empty, then do not return types filtered collection
		if (types.isEmpty())
		{
			return children;
		}
		List<DataItem> リターン = new LinkedList<DataItem>();
		for (DataItem child : children)
		{
			if (types.contains(child.getType()))
			{
				リターン.add(child);
			}
		}
		return リターン;
	}

	private Collection<DataItem> findRootItemsByTypes(DataItemFilter filter)
	{
		List<DataItem> リターン = new LinkedList<DataItem>();
		Collection<DataItemType> types = filter.getTypes();
		for (DataItem item : this.rootItems)
		{
			リターン.addAll(item.findItemsByTypes(types));
		}
		return リターン;
	}

	private Collection<DataItem> findItemsById(DataItemFilter filter)
	{
		DataItem item = null;
		String id = filter.getId();
		for (DataItem tmpItem : this.rootItems)
		{
			if ((item = tmpItem.findItemById(id)) != null)
			{
				break;
			}
		}
		if (item == null)
		{
			return Collections.emptyList();
		}
		return Arrays.asList(new DataItem[] { item });
	}

	private DataItem createItemFromPath(String path)
	{
		path = path.replaceAll(STRINGS[2], STRINGS[1]);
		DataItem key = new DataItem.Builder(path, DataItemType.IGNORE).build();
		return key;
	}

	/**
	 * Wraps the total reference count in a JSON object
	 * 
	 * @param totalRefCount total reference count
	 * @return JSONObject
	 */
	public static JSONObject toComputeTotalRefCountJson(int totalRefCount)
	{
		JSONObject refCountDesc = new JSONObject();
		refCountDesc.put(STRINGS[4], totalRefCount);
		return refCountDesc;
	}

	public static Dataspace fromXml(Document doc)
	{
		Args.checkForNull(doc);
		Dataspace dataspace = Dataspace.newInstance();
		List<Element> itemElemList = XMLUtil.getChildElements(doc.getDocumentElement(),
				XmlNode.ITEM.getName());
		for (Element itemElem : itemElemList)
		{
			DataItem item = DataItem.fromXml(itemElem);
			DataItemRegisterResult result = dataspace.registerItem(item);
			if (result != DataItemRegisterResult.SUCCESS)
			{
				Dataspace.logger().log(Level.SEVERE,
						AgsadminLogCode.UNABLE_TO_REG_DATASPACE_ITEM.params(item));
			}
		}
		return dataspace;
	}

	public Document toXml() throws AdminException
	{
		try
		{
			Document doc = XMLUtil.createNewXMLDocument(XmlNode.ITEMS.getName());
			Element elemNode = doc.getDocumentElement();
			for (DataItem dataItem : this.rootItems)
			{
				dataItem.toXml(elemNode);
			}
			return doc;
		} catch (Exception e)
		{
			throw new AdminException(AgsadminLogCode.DATASPACE_XML_CONV_ERROR.message(), e);
		}
	}

	public static Dataspace newInstance()
	{
		return new Dataspace();
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(STRINGS[3] + this.rootItems.size() + "\n");
		for (DataItem item : rootItems)
		{
			sb.append(item.deepToString() + "\n");
		}
		return sb.toString();
	}

	/**
	 * Logger for admin components
	 * 
	 * @return the admin logger
	 */
	public static Logger logger()
	{
		return LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
				PathFinder.getDefaultStatsDir());
	}
}
