/*
 * Holds identity attributes under case-insensitive keys: lists of values per key, single values
 * per key, one shared list and a trimmed name. Every key is trimmed and lower-cased on both store
 * and lookup, so " Group" and "group" reach the same entry. Adding to a list skips values it
 * already holds. parseEntries splits a string into key/value tuples and merges the values of each
 * well-formed pair into the lists.
 */
package com.esri.arcgis.discovery.admin.security.impl;

import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class IdentityAttributes
{
  /**
   * The constructor calls clear, so these collections are never null.
   */
  private Map<String, List<String>> multiValues = null;
  private Map<String, String> singleValues = null;
  private List<String> sharedList = null;
  private String name = null;

  IdentityAttributes()
  {
    clear();
  }

  public void clear()
  {
    // clear replaces the collections instead of emptying them, so lists returned earlier by
    // getValues or getShared keep their old contents.
    this.multiValues = new HashMap();
    this.singleValues = new HashMap();
    this.sharedList = new ArrayList();
    this.name = null;
  }

  void addValues(String key, List<String> values)
  {
    addValuesTo(key, values, this.multiValues);
  }

  List<String> getValues(String key)
  {
    Args.checkForNull(new Object[] { key });

    // Returns the live stored list, so changes made by the caller show up here. Returns null for a
    // key that was never added.
    return (List)this.multiValues.get(normalizeKey(key));
  }

  void putValue(String key, String value)
  {
    Args.checkForNull(new Object[] { key });
    Args.checkForNull(new Object[] { value });

    // A later value for the same normalized key replaces the earlier one.
    this.singleValues.put(normalizeKey(key), value);
  }

  String getValue(String key)
  {
    Args.checkForNull(new Object[] { key });

    return (String)this.singleValues.get(normalizeKey(key));
  }

  void addToShared(List<String> values)
  {
    Args.checkForNull(new Object[] { values });

    addUnique(this.sharedList, values);
  }

  List<String> getShared()
  {
    return this.sharedList;
  }

  void setName(String value)
  {
    Args.checkForNull(new Object[] { value });

    // The name is stored trimmed, so " admin " becomes "admin".
    this.name = value.trim();
  }

  String getName()
  {
    return this.name;
  }

  private void addValuesTo(String key, List<String> values, Map<String, List<String>> target)
  {
    Args.checkForNull(new Object[] { key });
    Args.checkForNull(new Object[] { values });

    key = normalizeKey(key);
    // The list for a key is created on its first add; later adds merge into it.
    if (target.get(key) == null) {
      target.put(key, new ArrayList());
    }
    addUnique((List)target.get(key), values);
  }

  @Override
  public String toString() {
    // The label fragments come from the static table.
    return labels[1] + this.multiValues + labels[3] + this.singleValues + labels[0] + this.sharedList + labels[2] + this.name + '}';
  }

  private String normalizeKey(String key)
  {
    return key.trim().toLowerCase();
  }

  private void addUnique(List<String> targetList, List<String> potentialValues)
  {
    if (targetList == null) {
      return;
    }
    if (potentialValues == null) {
      return;
    }
    // Duplicates within one incoming list are also dropped, because each added value is visible to
    // the next contains check. Each check scans the whole target list.
    for (String value : potentialValues)
      if (!targetList.contains(value))
        targetList.add(value);
  }

  void parseEntries(String string)
  {
    for (String tupple : (List<String>) StringUtil.tokenize(string, "")) {
      List keyValue = StringUtil.tokenize(tupple, "");

      // Tuples that do not split into exactly two parts are skipped silently.
      if ((keyValue.size() == 2))
        addValues((String)keyValue.get(0), StringUtil.tokenize((String)keyValue.get(1), "")); 
    }
  }
  private static final String[] labels;

  static {
    // each character of the stored strings is XOR-ed with a repeating five-value key
    int[] key = { 72, 86, 37, 100, 94 };
    String[] encoded = { "", "", "", "" };
    String[] decoded = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++) {
      char[] chars = encoded[n].toCharArray();
      int index = 0;
      while (index < chars.length) {
        // Key positions repeat every five characters, so character 7 uses key[2].
        chars[index] ^= key[index % 5];
        index++;
      }
      decoded[n] = new String(chars).intern();
    }
    labels = decoded;
  }
}
