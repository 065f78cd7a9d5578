/*
 * Represents one log record and converts it between three forms: a single text line built by
 * toString and read back by fromString with regular expressions, a JSON object through toJSON and
 * fromJSON, and plain field access. The timestamp is held as two linked values, a formatted string
 * and epoch milliseconds, and each getter fills in whichever one is missing from the other through
 * the shared DATE_FORMATTER. Markup text, attribute names and JSON keys come from a static table
 * decoded once at class load by an XOR routine, and the patterns are compiled from strings passed
 * through the same routine. Some getters write derived values back into the instance, so reading
 * can change its state.
 */
package com.esri.arcgis.discovery.logging.impl;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.util.ConcurrentDateFormat;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathUtil;
import com.esri.arcgis.discovery.util.StringUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogMessage implements Serializable,
                                   Comparable<LogMessage>
{
    private static final long serialVersionUID = 1L;

    // encoded string table, decoded once when the class is loaded
    private static final String[] STRINGS = decodeAll(new String[] {
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", ""
    });

    /**
     * Shared by all instances and static methods: getTime and the default constructor format with
     * it, and timeFromFormattedString parses with it.
     */
    public static final ConcurrentDateFormat DATE_FORMATTER =
        new ConcurrentDateFormat();
    public static final Pattern DATE_PATTERN =
        Pattern.compile(decode(""));
    private static final Pattern attributePattern =
        Pattern.compile(decode(""));
    private static final Pattern linePattern =
        Pattern.compile(decode(""), Pattern.DOTALL | Pattern.MULTILINE);
    private static final Pattern pathPattern =
        Pattern.compile(decode(""));

    public static final String OPEN_MESSAGE = "";
    public static final String CLOSE_ELEMENT = "";
    public static final String CLOSE_MESSAGE = "";
    public static final String ATTR_TIME = "";
    public static final String ATTR_TYPE = "";
    public static final String ATTR_CODE = "";
    public static final String ATTR_SOURCE = "";
    public static final String ATTR_TARGET = "";
    public static final String ATTR_PROCESS = "";
    public static final String ATTR_THREAD = "";
    public static final String ATTR_METHOD = "";
    public static final String ATTR_MACHINE = "";
    public static final String ATTR_USER = "";
    public static final String ATTR_ELAPSED = "";
    public static final String ATTR_MESSAGE = "";
    public String messageStr=null;

    /**
     * Together with millis forms the timestamp; null here means the time has not been formatted
     * yet, and getTime derives it from millis.
     */
    private String formattedTime = "";
    /**
     * Zero means unknown, and getMillis then parses formattedTime; a real timestamp of exactly
     * zero cannot be told apart from unset.
     */
    private long   millis        = 0;
    /**
     * Kept as the level's string form; getLevel converts it back with Level.valueOf, so it must
     * hold a constant name.
     */
    private String level;
    private long   code          = 0;
    private String source        = "";
    private String thread        = "";
    private String process       = "";
    private String machine       = "";
    private String methodName    = "";
    private String user          = "";
    private String elapsed       = "";
    private String message       = "";

    /**
     * Stamps the current time in both forms, formatting first and reading the clock second, so the
     * two readings can differ by the time formatting takes.
     */
    public LogMessage()
    {
        this.level = STRINGS[48];
        this.formattedTime = DATE_FORMATTER.format(new Date());
        this.millis = System.currentTimeMillis();
    }

    /**
     * Leaves formattedTime null so getTime formats timeInMillis on first use; passing 0 leaves the
     * time unset until setTime or setMillis, which fromString relies on.
     */
    public LogMessage(long timeInMillis)
    {
        this.level = STRINGS[25];
        this.formattedTime = null;
        this.millis = timeInMillis;
    }

    private static String[] decodeAll(String[] encoded)
    {
        String[] decoded = new String[encoded.length];

        for (int index = 0; index < encoded.length; index++)
        {
            decoded[index] = decode(encoded[index]);
        }

        return decoded;
    }

    /**
     * Each character is XORed with a mask chosen by its position modulo 5, cycling 30, 12, 20,
     * 120, 113; for example, index 7 gives 7 % 5 = 2 and mask 20. Applying it twice restores the
     * input, and the interned result lets equal decoded strings share one instance.
     */
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();

        for (int index = 0; index < chars.length; index++)
        {
            int mask;

            switch (index % 5)
            {
                case 0:
                    mask = 30;
                    break;
                case 1:
                    mask = 12;
                    break;
                case 2:
                    mask = 20;
                    break;
                case 3:
                    mask = 120;
                    break;
                default:
                    mask = 113;
                    break;
            }

            chars[index] = (char) (chars[index] ^ mask);
        }

        return new String(chars).intern();
    }

    /**
     * @return the time
     */
    public String getTime()
    {
        // Formats lazily and caches the result; with millis 0 and no string the time stays
        // unknown, and an empty string is returned instead of null.
        if (this.formattedTime == null && this.millis != 0)
        {
            this.formattedTime =
                    DATE_FORMATTER.format(this.millis);
        }
        return this.formattedTime != null?this.formattedTime:"";
    }

    /**
     * @param time the time to set
     */
    public void setTime(String time)
    {
        this.formattedTime = time;
        // Clearing millis makes getMillis re-derive it by parsing the new string, keeping the two
        // forms consistent.
        this.millis = 0;
    }

    /**
     * @return the time in milliseconds
     */
    public long getMillis()
    {
        // parse out the time

        if (this.millis == 0 && this.formattedTime != null)
        {
            // A parse failure yields 0, which leaves millis unset, so the next call retries the
            // parse.
            this.millis = timeFromFormattedString(this.formattedTime);
        }

        return this.millis;
    }

    public void setMillis(long millis)
    {
        this.millis = millis;
        // Cleared so getTime formats the new value instead of returning a stale string.
        this.formattedTime = null;
    }

    /**
     * @return the level
     */
    public Level getLevel()
    {
        return Level.valueOf(this.level);
    }

    /**
     * @param level the level to set
     */
    public void setLevel(Level level)
    {
        this.level = level.toString();
    }

    /**
     * @return the code
     */
    public long getCode()
    {
        return this.code;
    }

    /**
     * @param code the code to set
     */
    public void setCode(long code)
    {
        this.code = code;
    }

    /**
     * @return the source
     */
    public String getSource()
    {
        return this.source;
    }

    /**
     * @param source the source to set
     */
    public void setSource(String source)
    {
        this.source = source;
    }

    /**
     * @return the thread
     */
    public String getThread()
    {
        return this.thread;
    }

    /**
     * @param thread the thread to set
     */
    public void setThread(String thread)
    {
        this.thread = thread;
    }

    /**
     * @return the process
     */
    public String getProcess()
    {
        return this.process;
    }

    /**
     * @param process the process to set
     */
    public void setProcess(String process)
    {
        this.process = process;
    }

    /**
     * @return the machine
     */
    public String getMachine()
    {
        return this.machine;
    }

    /**
     * @param machine the machine to set
     */
    public void setMachine(String machine)
    {
        // The stored name is the output of StringUtil.normalize with the UPPER option, not the raw
        // argument; the local host fallback in fromString goes through this same setter.
        this.machine = StringUtil.normalize(machine, StringUtil.UPPER);
    }

    /**
     * @return the methodName
     */
    public String getMethodName()
    {
        return this.methodName;
    }

    /**
     * @param methodName the methodName to set
     */
    public void setMethodName(String methodName)
    {
        this.methodName = methodName;
    }

    /**
     * @return the user
     */
    public String getUser()
    {
        return this.user;
    }

    /**
     * @param user the user to set
     */
    public void setUser(String user)
    {
        this.user = user;
    }

    /**
     * @return the elapsed
     */
    public String getElapsed()
    {
        return this.elapsed;
    }

    /**
     * @param elapsed the elapsed to set
     */
    public void setElapsed(String elapsed)
    {
        this.elapsed = elapsed;
    }

    /**
     * Extracts just the first line of the log message.
     */
    public String shortMessage()
    {
        String message = this.getMessage();
        int firstNewline = message.indexOf("\n");

        // A newline at index 0 is not treated as a split point, so a message starting with a
        // newline is returned whole; with no newline, indexOf gives -1 and the full text is
        // returned.
        if (firstNewline > 0)
        {
            message = message.substring(0, firstNewline);
        }

        return message;
    }

    /**
     * @return the message
     */
    public String getMessage()
    {
        // On non-Windows hosts the first path captured by pathPattern is rewritten with
        // PathUtil.toNativePath; a pattern with no source text turns this off.
        if (OSUtil.isWindows() == false && !pathPattern.pattern().isEmpty())
        {
            // look for path names in the message and convert
            // them to native format on non-Windows platforms

            Matcher matcher = pathPattern.matcher(this.message);

            if (matcher.find())
            {
                String path = matcher.group(1);
                // The path is located by its first occurrence in the text, not by the matcher's
                // start offset.
                int pathOffset = this.message.indexOf(path);

                // For a 10-character message with a 4-character path at offset 3, characters 0 to
                // 2 are kept, the converted path is appended, and characters 7 to 9 follow.
                StringBuilder sb = new StringBuilder(this.message.substring(0, pathOffset));

                sb.append(PathUtil.toNativePath(path));

                // Skipped when the path runs to the end of the message, since there is no suffix
                // to copy.
                if (this.message.length() > pathOffset + path.length())
                {
                    sb.append(this.message.substring(pathOffset + path.length()));
                }

                // Writes back into the field, so once this has run the conversion persists for
                // later calls and for toString; each call rewrites at most one path.
                this.message = sb.toString();
            }
        }

        return this.message;
    }

    /**
     * @param message the message to set
     */
    public void setMessage(String message)
    {
        this.message = message;
    }

    @Override
    public String toString()
    {
        // Pairs markup pieces from the string table around each value; getTime is used so an
        // unformatted timestamp is formatted here, while the message field is read directly, so no
        // path conversion happens.
        StringBuilder b = new StringBuilder(STRINGS[45]);

        b.append(STRINGS[40]).append(this.getTime()).append(STRINGS[35]);
        b.append(STRINGS[39]).append(this.level).append(STRINGS[28]);
        b.append(STRINGS[33]).append(this.code).append(STRINGS[27]);
        b.append(STRINGS[41]).append(this.source).append(STRINGS[37]);
        b.append(STRINGS[36]).append(this.process).append(STRINGS[42]);
        b.append(STRINGS[38]).append(this.thread).append(STRINGS[29]);
        b.append(STRINGS[34]).append(this.methodName).append(STRINGS[30]);
        b.append(STRINGS[44]).append(this.machine).append(STRINGS[46]);
        b.append(STRINGS[31]).append(this.user).append(STRINGS[32]);
        b.append(STRINGS[47]).append(this.elapsed).append("");
        b.append("");
        // Only the message body is sanitized; attribute values are appended exactly as stored.
        b.append(sanitize(this.message));
        b.append(STRINGS[43]);
        b.append("\n");

        return b.toString();
    }

    private static String sanitize(String message)
    {
        // The three replacements run in sequence, so each later one sees the output of the earlier
        // ones; String.replaceAll treats dollar signs and backslashes in the replacement text
        // specially.
        message = message.replaceAll("",
                                     STRINGS[23]);
        message = message.replaceAll("",
                                     STRINGS[24]);
        message = message.replaceAll("",
                                     STRINGS[22]);

        return message;
    }

    /**
     * Factory method creates a new <code>LogMessage</code> instance from
     * the string representation.
     *
     * @param line string representation of a log message line
     *
     * @return new <code>LogMessage</code> or <i>null</i> if the string
     *         is not a valid representation of a log message.
     */
    public static LogMessage fromString(String line)
    {
        if (line == null)
        {
            return null;
        }

        // Trimming lets surrounding whitespace, such as the trailing newline toString writes,
        // still match the line pattern.
        line = line.trim();

        Matcher lineMatcher = linePattern.matcher(line);

        if (!lineMatcher.find())
        {
            return null;
        }

        // Created with 0 millis so the time stays unset unless a time attribute appears; without
        // one, getTime returns an empty string and getMillis returns 0.
        LogMessage message = new LogMessage(0L);

        // Group 2 of the line match is the message body, and group 1 is the attribute text that
        // attributePattern scans.
        message.setMessage(lineMatcher.group(2));

        String attributes = lineMatcher.group(1);
        Matcher attributeMatcher = attributePattern.matcher(attributes);

        // A line that matches but carries no attribute at all is rejected with null.
        if (!attributeMatcher.find())
        {
            return null;
        }

        // Names are compared case-insensitively; a repeated name overwrites the earlier value, and
        // unrecognised names are skipped.
        do
        {
            String name = attributeMatcher.group(1);

            if (name.equalsIgnoreCase(STRINGS[9]))
            {
                message.setTime(attributeMatcher.group(2));
            }
            else if (name.equalsIgnoreCase(STRINGS[1]))
            {
                message.setLevel(Level.parse(attributeMatcher.group(2)));
            }
            else if (name.equalsIgnoreCase(STRINGS[3]))
            {
                message.setThread(attributeMatcher.group(2));
            }
            else if (name.equalsIgnoreCase(STRINGS[6]))
            {
                message.setMethodName(attributeMatcher.group(2));
            }
            else if (name.equalsIgnoreCase(STRINGS[7]))
            {
                // A non-numeric code makes Integer.parseInt throw NumberFormatException, which
                // escapes this method instead of producing null.
                message.setCode(Integer.parseInt(attributeMatcher.group(2)));
            }
            else if (name.equalsIgnoreCase(STRINGS[4]))
            {
                message.setMachine(attributeMatcher.group(2));
            }
            else if (name.equalsIgnoreCase(STRINGS[0]))
            {
                message.setProcess(attributeMatcher.group(2));
            }
            else if (name.equalsIgnoreCase(STRINGS[8]))
            {
                message.setElapsed(attributeMatcher.group(2));
            }
            else if (name.equalsIgnoreCase(STRINGS[10]))
            {
                message.setUser(attributeMatcher.group(2));
            }
            else if (name.equalsIgnoreCase(STRINGS[5]) ||
                     name.equalsIgnoreCase(STRINGS[2]))
            {
                // Two different attribute names both fill the source field.
                message.setSource(attributeMatcher.group(2));
            }
            else
            {
                // ignore all other attributes
            }
        } while (attributeMatcher.find());

        // When no machine attribute was read, the fully qualified local host name is used; any
        // exception from that lookup leaves the machine as it was.
        if (message.getMachine() == null || message.getMachine().isEmpty())
        {
            try
            {
                message.setMachine(IPUtil.getFQLocalHost());
            }
            catch (Exception e)
            {
                // leave the machine unset if the local host cannot be resolved
            }
        }

        return message;
    }

    /**
     * Create a <code>JSONObject</code> for the specified
     * <code>LogMessage</code>.
     *
     * @param m The <code>LogMessage</code> to serialize.
     *
     * @return A <code>JSONObject</code> for the specified
     *         <code>LogMessage</code>.
     */
    public static JSONObject toJSON(LogMessage m)
    {
        JSONObject o = new JSONObject();

        // The level goes in as a Level object, not its string; getMessage and getMillis are called
        // instead of reading the fields, so path conversion and lazy time parsing happen as side
        // effects.
        o.put(STRINGS[17], m.getLevel());
        o.put(STRINGS[20], m.getMessage());
        o.put(STRINGS[15], m.getMillis());
        o.put(STRINGS[21], m.getSource());
        o.put(STRINGS[19], m.getMachine());
        o.put(STRINGS[14], m.getUser());
        o.put(STRINGS[12], m.getCode());
        o.put(STRINGS[16], m.getElapsed());
        o.put(STRINGS[18], m.getProcess());
        o.put(STRINGS[13], m.getThread());
        o.put(STRINGS[11], m.getMethodName());

        return o;
    }

    /**
     * Create a <code>LogMessage</code> object from a
     * <code>JSONObject</code> containing the correct
     * attributes.
     *
     * @param j The <code>JSONObject</code> to parse.
     *
     * @return A <code>LogMessage</code> instance.
     */
    public static LogMessage fromJSON(JSONObject j)
    {
        // The default constructor stamps the current time, but setMillis then replaces it and
        // clears the formatted string, so getTime later formats the value taken from the JSON.
        LogMessage m = new LogMessage();

        m.setMillis(j.getLong(STRINGS[50]));
        m.setMessage(j.getString(STRINGS[56]));
        m.setLevel(Level.parse(j.getString(STRINGS[54])));
        m.setSource(j.getString(STRINGS[59]));
        m.setMachine(j.getString(STRINGS[57]));
        m.setUser(j.getString(STRINGS[58]));

        // code may be missing, so fall back to a default

        try
        {
            // A missing or unreadable code falls back to 9999 instead of failing the whole object.
            m.setCode(j.getInt(STRINGS[55]));
        }
        catch (JSONException e)
        {
            m.setCode(9999);
        }

        m.setElapsed(j.getString(STRINGS[49]));
        m.setProcess(j.getString(STRINGS[51]));
        m.setThread(j.getString(STRINGS[52]));
        m.setMethodName(j.getString(STRINGS[53]));

        return m;
    }

    /**
     * Convert a <code>JSONArray</code> containing log messages
     * to a <code>List</code>.
     *
     * @param messages The <code>JSONArray</code> to convert.
     *
     * @return A <code>List</code> of <code>LogMessage</code>s
     */
    public static List<LogMessage> fromJSONArray(JSONArray messages)
    {
        List<LogMessage> msgList = new ArrayList<LogMessage>();
        JSONObject msg;
        int i = 0;

        // Keeps the array order; an empty array gives an empty list.
        while (i < messages.length())
        {
            msg = messages.getJSONObject(i);
            msgList.add(LogMessage.fromJSON(msg));
            ++i;
        }

        return msgList;
    }

    /**
     * Extract the time in milliseconds since the epoch from a formatted
     * time string.
     *
     * @return time in milliseconds
     */
    public static long timeFromFormattedString(String formattedTime)
    {
        try
        {
            // Appends STRINGS[26] when the text lacks the checked fragment, then parses; an
            // unparseable string returns 0, which the getters treat as an unknown time.
            if (!formattedTime.contains(""))
            {
                formattedTime += STRINGS[26];
            }

            return DATE_FORMATTER.parseToMillis(formattedTime);
        }
        catch (ParseException pe)
        {
            return 0;
        }
    }

    @Override
    public int compareTo(LogMessage o)
    {
        // Compares the formatted time strings with the operands swapped, giving reverse
        // lexicographic order, so a message whose time string sorts later comes first; getTime may
        // format and cache the time on either object.
        return o.getTime().compareTo(this.getTime());
    }
}
