/*
 * Converts between the JSON library's objects and arrays and plain Java maps, lists and strings,
 * reads single properties with fixed fallbacks, merges two objects, and walks nested objects along
 * a delimited path. Every method is static and keeps no state between calls. The only shared value
 * is the path separator, decoded once at class load and used solely by getUsingJsonPath.
 */
package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class JSONUtil {

    /**
     * getUsingJsonPath passes this to String.split, so it is read as a regular expression, and any
     * metacharacters in it act as regex syntax.
     */
    private static final String pathSeparator = decode("");

    /*
     * Strings are stored XOR-encoded and decoded when the class is loaded.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // The key depends on position: index i uses the key chosen by i % 5, so indexes 0 and 5
        // share a key. Because XOR undoes itself, decoding twice gives back the input.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 9;
                    break;
                case 1:
                    key = 21;
                    break;
                case 2:
                    key = 127;
                    break;
                case 3:
                    key = 95;
                    break;
                default:
                    key = 41;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
    /**
     * Each value is read through getString, so the library's rules for that call apply to every
     * value. A null object gives an empty mutable map rather than null. HashMap drops key order,
     * which toOrderedMap keeps.
     */
    public static Map<String,String> toMap(JSONObject json) {
        Map<String,String> map = new HashMap<String,String>();
        if(json == null) {
            return map;
        }
        Iterator<String> iter = json.keys();
        while(iter.hasNext()) {
            String key = iter.next();
            map.put(key, json.getString(key));
        }
        return map;
    } 
    
    @SuppressWarnings("unchecked")
    public static JSONArray toStringJsonArray(Collection<? extends String> coll){
        if (coll == null)
            return new JSONArray();
        
        JSONArray array = new JSONArray();
        
        for (String s : coll){
            array.put(s);
        }
        
        return array;
    }
    
    /**
     * A null array gives an immutable empty list. Any other input gives a new mutable LinkedList.
     * getListFromJsonArray does the same work with a List return type.
     */
    public static Collection<String> fromStringJsonArray(JSONArray jsonArray){
        if (jsonArray == null)
            return Collections.emptyList();
        
        int length = jsonArray.length();
        
        Collection<String> collection = new LinkedList<String>();
        
        for (int i = 0; i < length; ++i)
        {
            collection.add((String)jsonArray.getString(i));
        }
        
        return collection;
    }
    
    @SuppressWarnings("unchecked")
    public static List<String> getListFromJsonArray(JSONArray jsonArray){
        if (jsonArray == null)
            return Collections.emptyList();
        
        int length = jsonArray.length();
        
        List<String> collection = new LinkedList<String>();
        
        for (int i = 0; i < length; ++i)
        {
            collection.add((String)jsonArray.getString(i));
        }
        
        return collection;
    }
    
    /**
     * For [a,b,c] with ", " the loop builds "a, b, c, ", then trims the last delimiter to give "a,
     * b, c". A null or empty array gives "".
     */
    public static String formatArray(JSONArray jsonArray, String delimeter) {
        String values="";
           if (jsonArray!=null && jsonArray.length()>0) {
               for (int i=0; i<jsonArray.length();i++){
                   values += jsonArray.get(i)+delimeter;
               }
               if (values.length()>0&&values.endsWith(delimeter)) {
                   values = values.substring(0, values.length()-delimeter.length());
               }
           }
           return values;
    }
    
    /**
     * Null and blank entries are dropped and the rest are trimmed, so {" x ", null, "  ", "y"}
     * becomes ["x","y"]. A null array returns null, whereas toJsonArray returns an empty array.
     */
    public static JSONArray convertStringArrayToJsonArray(String[] strArray){
        if(strArray==null) return null;
        JSONArray jarray = new JSONArray();
        for(String s : strArray){         
            if(s != null && s.trim().length()>0)
                jarray.put(s.trim());
            
        }
        return jarray;
    }
    
    @SuppressWarnings("rawtypes")
    public static JSONArray toJsonArray(Collection<?> coll){
        JSONArray jsonArray = new JSONArray();
        if(coll==null) return jsonArray;
        Iterator it = coll.iterator();
        while(it.hasNext()){
            jsonArray.put(it.next());
        }
        return jsonArray;
    }
    
    /**
     * The object must not be null. A missing property gives false, as getIntProperty gives -1 and
     * getStringProperty gives "", so a stored default looks the same as an absent key.
     */
    public static boolean getBooleanProperty(JSONObject obj,String name){
        if(obj.has(name))
            return obj.getBoolean(name);
        else
            return false;
    }
    
    public static int getIntProperty(JSONObject obj,String name){
        if(obj.has(name))
            return obj.getInt(name);
        else
            return -1;
                
    }
    
    public static String getStringProperty(JSONObject obj,String name){
        if(obj.has(name))
            return obj.getString(name);
        else
            return "";
    }
    
    /**
     * Both sides null or empty gives null. Otherwise putAll lets obj2 override shared keys, and
     * the key keeps obj1's position in the LinkedHashMap: {a:1,b:2} merged with {b:3,c:4} gives
     * {a:1,b:3,c:4}.
     */
    public static JSONObject mergeJsonOrdered(JSONObject obj1, JSONObject obj2){
        if((obj1==null || obj1.length()==0)&&(obj2==null || obj2.length()==0)){
            return null;
        }
        Map<String,Object> json1Properties = toOrderedMap(obj1);
        Map<String,Object> json2Properties = toOrderedMap(obj2);
        json1Properties.putAll(json2Properties);
        return new JSONObject(json1Properties);
    }
    
    public static Map<String,Object> toOrderedMap(JSONObject json){
        Map<String,Object> map = new LinkedHashMap<String,Object>();
        if(json == null) {
            return map;
        }
        Iterator<String> iter = json.keys();
        while(iter.hasNext()) {
            String key = iter.next();
            map.put(key, json.get(key));
        }
        return map;
    }
    
    
    /**
     * Each token must name a key of the current value, and that value must be a JSONObject. With
     * tokens a and b, {a:{b:5}} gives 5, while {a:5} gives null at token b. split drops trailing
     * empty tokens.
     */
    public static Object getUsingJsonPath(JSONObject jsonObject, String jsonPath) {
        if(jsonObject==null||jsonPath==null ){
            return null;
        }
        String[] pathTokens = jsonPath.split(pathSeparator);
        
        Object currentValue = jsonObject;
        
        for(String token : pathTokens) {
            if(!(currentValue instanceof JSONObject)) {
                return null;
            }
            if(!((JSONObject)currentValue).has(token)) {
                return null;
            }
            
            currentValue = ((JSONObject)currentValue).get(token);
        }
        
        return currentValue;
    }

    private JSONUtil() {}
}
