/*
 * Decides whether a log message matches a query whose criteria are held as JSON, because the class
 * is itself a JSON object parsed from the filter text. The constructor parses that text and builds
 * the code set at once. The other criteria sets are read from JSON keys the first time they are
 * needed and then cached in fields, so JSON changes made after a set has been read are not seen.
 * doesMessagePass chooses checks by query type: server queries test the source against the
 * component or admin-component rules and then check code and process id. Portal queries test admin
 * component, code and user.
 */
package com.esri.arcgis.discovery.logging.query;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.impl.LogMessage;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.discovery.util.StringUtil;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class LogQueryFilter extends JSONObject {
    public static final String CODES_KEY = "";
    public static final String PIDS_KEY = "";
    public static final String USERS_KEY = "";
    /**
     * Each valid-component list is one string of upper-cased names built in the static
     * initializer, and membership is tested with String.contains, so any substring of that string
     * counts as a member.
     */
    public static final String VALID_SERVER_ADMIN_COMPONENTS;
    public static final String VALID_PORTAL_ADMIN_COMPONENTS;
    private static final String separatorKey;
    private static final String serverPrefix;
    private static final String portalPrefix;
    private static final String defaultKey;
    /**
     * These caches stay null until their getter or check first reads them from the JSON keys.
     */
    private Set<String> machineNames;
    private Set<String> componentNames;
    private Set<String> serviceNames;
    private Set<String> adminComponents;
    private Set<Integer> codes;
    private Set<Integer> pids;
    private Set<String> users;
    private LogQueryType queryType;

    public LogQueryFilter(String filter, LogQueryType queryType)
    {
        // A null filter is replaced by a fixed lookup string, so the JSON parent always gets text
        // to parse.
        super(filter != null ? filter : lookupStrings[5]);
        this.queryType = queryType;
        // Building the code set here means a bad range in the filter throws from the constructor
        // instead of during filtering.
        getCodes();
    }

    public boolean doesMessagePass(LogMessage message)
    {
        String source = message.getSource();
        // Switching on a null queryType throws NullPointerException. Any type other than SERVER or
        // PORTAL rejects every message.
        switch(queryType)
        {
            default:
                return false;

            case SERVER:
                // For server queries the source passes through either the ordinary or the admin
                // route, then code and process id are checked. Users are not checked on this path.
                if(isComponentAllowed(source) || isAdminComponentAllowed(source))
                {
                    if(!isCodeAllowed(message.getCode()))
                    {
                        return false;
                    }
                    if(!isPidAllowed(message.getProcess()))
                    {
                        return false;
                    }
                    return true;
                } else
                {
                    return false;
                }

            case PORTAL:
                // Portal queries fall through to the checks below, which use admin components,
                // codes and users but never process ids.
                break;
        }
        if(!isAdminComponentAllowed(source))
        {
            return false;
        }
        if(!isCodeAllowed(message.getCode()))
        {
            return false;
        }
        if(!isUserAllowed(message.getUser()))
        {
            return false;
        } else
        {
            return true;
        }
    }

    private boolean isCodeAllowed(long code)
    {
        Set allowedCodes = getCodes();
        // The long code is narrowed to int before lookup, so values beyond the int range wrap; for
        // example 4294967297L is tested as 1. An empty code set lets every code through.
        if(!allowedCodes.isEmpty() && !allowedCodes.contains(Integer.valueOf((int)code)))
        {
            return false;
        } else
        {
            return true;
        }
    }

    private boolean isPidAllowed(String process)
    {
        if(pids == null)
        {
            // The process-id set is read once. Entries that are not integers, or that equal -1,
            // are dropped by readIntegerSet.
            pids = readIntegerSet(lookupStrings[0]);
        }
        if(pids.isEmpty())
        {
            return true;
        }
        try
        {
            // When a pid filter exists, a process that is null or not numeric, such as "abc",
            // makes parseInt throw, and the message is rejected.
            int pid = Integer.parseInt(process);
            return pids.contains(Integer.valueOf(pid));
        }
        catch(NumberFormatException e)
        {
            return false;
        }
    }

    private boolean isUserAllowed(String user)
    {
        if(users == null)
        {
            users = readStringSet(lookupStrings[11]);
        }
        if(users.isEmpty())
        {
            return true;
        }
        try
        {
            // TreeSet.contains(null) throws NullPointerException under natural ordering, and the
            // catch below turns that into a rejection.
            return users.contains(user);
        }
        catch(Exception e)
        {
            return false;
        }
    }

    private boolean isComponentAllowed(String source)
    {
        // The ordinary component route is open only when the derived component names include this
        // marker entry.
        if(!getComponentNames().contains(lookupStrings[10]))
        {
            return false;
        }
        // When services were requested, an exact match on the source wins first. Otherwise the
        // source and each requested name are split into two parts that must both match ignoring
        // case, and a null part matches only another null part.
        if(!getServiceNames().isEmpty())
        {
            if(getServiceNames().contains(source))
            {
                return true;
            }
            String services[] = ServiceNameBuilder.splitClassicFQServiceName(source);
            boolean matches = false;
            Iterator iterator = getServiceNames().iterator();
            do
            {
                if(!iterator.hasNext())
                {
                    break;
                }
                String requestedService = (String)iterator.next();
                String allowedServices[] = ServiceNameBuilder.splitClassicFQServiceName(requestedService);
                boolean namesMatch = allowedServices[0] == null ? services[0] == null : allowedServices[0].equalsIgnoreCase(services[0]);
                boolean typesMatch = allowedServices[1] == null ? services[1] == null : allowedServices[1].equalsIgnoreCase(services[1]);
                if(!namesMatch || !typesMatch)
                {
                    continue;
                }
                matches = true;
                break;
            } while(true);
            if(!matches)
            {
                return false;
            }
            return true;
        }
        // With no service list, any source outside the admin list for the query type passes. Admin
        // sources are rejected here so they can only pass through isAdminComponentAllowed.
        if(queryType == LogQueryType.SERVER && VALID_SERVER_ADMIN_COMPONENTS.contains(StringUtil.normalize(source, StringUtil.UPPER)))
        {
            return false;
        }
        if(queryType == LogQueryType.PORTAL && VALID_PORTAL_ADMIN_COMPONENTS.contains(StringUtil.normalize(source, StringUtil.UPPER)))
        {
            return false;
        } else
        {
            return true;
        }
    }

    private boolean isAdminComponentAllowed(String source)
    {
        // Both branches have the same shape with a different marker and valid list. An explicit
        // admin set limits matches to its upper-cased names, otherwise any valid admin component
        // passes. Requested names missing from the valid list are dropped, so a request such as
        // ["foo"] leaves the set empty and admits every valid component.
        switch(queryType)
        {
            default:
                return false;

            case SERVER:
                if(!getComponentNames().contains(lookupStrings[3]))
                {
                    return false;
                }
                if(!getAdminComponents().isEmpty())
                {
                    if(getAdminComponents().contains(StringUtil.normalize(source, StringUtil.UPPER)))
                    {
                        return true;
                    } else
                    {
                        return false;
                    }
                } else
                {
                    return VALID_SERVER_ADMIN_COMPONENTS.contains(StringUtil.normalize(source, StringUtil.UPPER));
                }

            case PORTAL:
                if(!getComponentNames().contains(lookupStrings[4]))
                {
                    return false;
                }
                if(!getAdminComponents().isEmpty())
                {
                    if(getAdminComponents().contains(StringUtil.normalize(source, StringUtil.UPPER)))
                    {
                        return true;
                    } else
                    {
                        return false;
                    }
                } else
                {
                    return VALID_PORTAL_ADMIN_COMPONENTS.contains(StringUtil.normalize(source, StringUtil.UPPER));
                }
        }
    }

    public Set<String> getMachineNames()
    {
        if(machineNames == null)
        {
            // Cached on first call. An absent key yields an empty set.
            machineNames = readStringSet(lookupStrings[21]);
        }
        return machineNames;
    }

    public Set<Integer> getCodes()
    {
        if(codes == null)
        {
            codes = new TreeSet();
            // A numeric entry is added directly. A non-numeric entry makes optInt return -1 and is
            // parsed as a range, and so is a literal -1. A range with bounds 5 and 7 adds 5, 6 and
            // 7.
            JSONArray jCodes = optJSONArray(lookupStrings[2]);
            if(jCodes != null)
            {
                for(int i = 0; i < jCodes.length(); i++)
                {
                    int code = jCodes.optInt(i, -1);
                    if(code != -1)
                    {
                        codes.add(Integer.valueOf(code));
                    } else
                    {
                        String rangeString = jCodes.optString(i);
                        addRange(rangeString, codes);
                    }
                }

            }
            // The second key is consulted only when the array is absent or contributed nothing.
            if(codes.isEmpty())
            {
                String codesString = optString(lookupStrings[1]);
                addRange(codesString, codes);
            }
        }
        return codes;
    }

    /**
     * A null input is ignored, and so is anything that does not split into exactly two parts. A
     * lower bound above the upper bound, or a non-numeric bound, throws a RuntimeException with
     * the range-invalid message. Each integer in the range is added one by one, so 0 to 1000000
     * adds a million entries.
     */
    private void addRange(String rangeString, Set<Integer> numberSet)
    {
        if(rangeString == null)
        {
            return;
        }
        String numbers[] = rangeString.split("");
        if(numbers.length == 2)
        {
            try
            {
                int min = Integer.valueOf(numbers[0]).intValue();
                int max = Integer.valueOf(numbers[1]).intValue();
                if(max < min)
                {
                    throw new RuntimeException(CommonLogCode.RANGE_INVAILD.params(new Object[] {
                        lookupStrings[6]
                    }).message());
                }
                for(int i = min; i <= max; i++)
                {
                    numberSet.add(Integer.valueOf(i));
                }

            }
            catch(NumberFormatException nfe)
            {
                throw new RuntimeException(CommonLogCode.RANGE_INVAILD.params(new Object[] {
                    lookupStrings[6]
                }).message());
            }
        }
    }

    public Set<String> getServiceNames()
    {
        if(serviceNames == null)
        {
            serviceNames = readStringSet(lookupStrings[7]);
        }
        return serviceNames;
    }

    public Set<String> getComponentNames()
    {
        // The names depend only on whether keys are present (opt not null), never on their values.
        // When the service key is present, its names are mixed into the same set as the marker
        // names.
        if(componentNames == null)
        {
            componentNames = new TreeSet();
            // This extra component name applies to portal queries only.
            if(queryType == LogQueryType.PORTAL)
            {
                if(opt(lookupStrings[13]) != null)
                {
                    componentNames.add(lookupStrings[14]);
                }
            }
            if(opt(lookupStrings[16]) != null)
            {
                componentNames.add(lookupStrings[17]);
            } else
            if(opt(lookupStrings[15]) == null)
            {
                componentNames.add(lookupStrings[20]);
                componentNames.add(lookupStrings[12]);
            }
            if(opt(lookupStrings[18]) != null)
            {
                Set serviceNames = getServiceNames();
                componentNames.add(lookupStrings[19]);
                componentNames.addAll(serviceNames);
            }
        }
        return componentNames;
    }

    public Set<String> getAdminComponents()
    {
        // Requested names are upper-cased and kept only if they appear in the valid list for the
        // query type. For other query types the field is never assigned, and it stays null.
        switch(queryType)
        {
            default:
                break;

            case SERVER:
                if(adminComponents == null)
                {
                    adminComponents = new TreeSet();
                    Set names = readStringSet(lookupStrings[8]);
                    for(Iterator iterator = names.iterator(); iterator.hasNext();)
                    {
                        String s = (String)iterator.next();
                        if(VALID_SERVER_ADMIN_COMPONENTS.contains(StringUtil.normalize(s, StringUtil.UPPER)))
                        {
                            adminComponents.add(StringUtil.normalize(s, StringUtil.UPPER));
                        }
                    }

                }
                break;

            case PORTAL:
                if(adminComponents == null)
                {
                    adminComponents = new TreeSet();
                    for(Iterator iterator1 = readStringSet(lookupStrings[9]).iterator(); iterator1.hasNext();)
                    {
                        String s = (String)iterator1.next();
                        if(VALID_PORTAL_ADMIN_COMPONENTS.contains(StringUtil.normalize(s, StringUtil.UPPER)))
                        {
                            adminComponents.add(StringUtil.normalize(s, StringUtil.UPPER));
                        }
                    }

                }
                break;
        }
        return adminComponents;
    }

    private Set<Integer> readIntegerSet(String key)
    {
        // A missing array gives an empty set. optInt uses -1 as its default, so non-integer
        // entries and a real -1 are both skipped.
        JSONArray array = optJSONArray(key);
        Set set = new TreeSet();
        if(array == null)
        {
            return set;
        }
        for(int i = 0; i < array.length(); i++)
        {
            int number = array.optInt(i, -1);
            if(number != -1)
            {
                set.add(Integer.valueOf(number));
            }
        }

        return set;
    }

    private Set<String> readStringSet(String key)
    {
        // Every entry is added through optString, and the TreeSet removes duplicates and sorts the
        // names.
        JSONArray array = optJSONArray(key);
        Set set = new TreeSet();
        if(array == null)
        {
            return set;
        }
        for(int i = 0; i < array.length(); i++)
        {
            set.add(array.optString(i));
        }

        return set;
    }

    /**
     * Filled once in the static initializer with 22 entries, indexed 0 to 21 by the methods above.
     */
    private static final String lookupStrings[];

    // Restores an obfuscated string constant by XOR with a five-value rolling key.
    private static String decode(String encoded)
    {
        char chars[] = encoded.toCharArray();
        for(int i = 0; i < chars.length; i++)
        {
            int key;
            switch(i % 5)
            {
            case 0:
                key = 101;
                break;

            case 1:
                key = 78;
                break;

            case 2:
                key = 52;
                break;

            case 3:
                key = 47;
                break;

            default:
                key = 28;
                break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        // Interning makes equal decoded results share one String instance.
        return (new String(chars)).intern();
    }

    static
    {
        // lookupStrings must be assigned before any instance is made, since the constructor reads
        // index 5.
        defaultKey = decode("");
        serverPrefix = decode("");
        portalPrefix = decode("");
        separatorKey = decode("");

        String as[] = new String[22];
        as[0] = decode("");
        as[1] = decode("");
        as[2] = decode("");
        as[3] = decode("");
        as[4] = decode("");
        as[5] = decode("");
        as[6] = decode("");
        as[7] = decode("");
        as[8] = decode("");
        as[9] = decode("");
        as[10] = decode("");
        as[11] = decode("");
        as[12] = decode("");
        as[13] = decode("");
        as[14] = decode("");
        as[15] = decode("");
        as[16] = decode("");
        as[17] = decode("");
        as[18] = decode("");
        as[19] = decode("");
        as[20] = decode("");
        as[21] = decode("");
        lookupStrings = as;

        // Each valid list joins upper-cased decoded names with a separator into one string that is
        // searched with contains.
        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder = stringbuilder.append(StringUtil.normalize(decode(""), StringUtil.UPPER)).append("");
        stringbuilder = stringbuilder.append(StringUtil.normalize(decode(""), StringUtil.UPPER)).append("");
        stringbuilder = stringbuilder.append(StringUtil.normalize(decode(""), StringUtil.UPPER)).append("");
        VALID_SERVER_ADMIN_COMPONENTS = stringbuilder.append(StringUtil.normalize(decode(""), StringUtil.UPPER)).toString();

        stringbuilder = new StringBuilder();
        stringbuilder = stringbuilder.append(StringUtil.normalize(decode(""), StringUtil.UPPER)).append("");
        stringbuilder = stringbuilder.append(StringUtil.normalize(decode(""), StringUtil.UPPER)).append("");
        VALID_PORTAL_ADMIN_COMPONENTS = stringbuilder.append(StringUtil.normalize(decode(""), StringUtil.UPPER)).toString();
    }
}
