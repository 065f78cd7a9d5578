/*
 * Holds logging settings: directory, level, file size, count and age limits, error-report count,
 * usage metering and an optional StatConfig. It converts them to and from JSON and to a string
 * property map. The constructor sets defaults, defaultLogConfig adds a directory and a default
 * StatConfig, and fromJSONString fills in only the fields found in the input. toJSON and
 * toPropertiesHash each write the level, directory, error-report count, age and metering flag.
 * Neither writes the maximum file size, the file count or the license info.
 */
package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;
import com.esri.arcgis.discovery.statistics.StatConfig;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.FileUtil;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class LogConfig implements Serializable , JSONSerializable
{

  private static final long serialVersionUID = 1L;
  
  private String logDir;
  
  private Level logLevel;
  
  private int maxLogFileSize;
  
  private String licenseInfo;

  private int maxLogFileCount;
  
  private int maxErrReportFileCount;
  
  private int maxLogFileAge;
  
  private boolean usageMeteringEnabled;
  
  private StatConfig statConfig;

  public static final String LOG_DIR = "";
  public static final String LOG_LEVEL = "";
  public static final String MAX_DUMP_COUNT = "";
  public static final String MAX_FILE_AGE = "";
  public static final String USAGE_METERING = "";
  public static final String STAT_CONFIG = "";
  
  public static final String SETTINGS = "";
  /**
   * Holds the 27 key and text entries decoded when the class loads. The JSON keys, property keys,
   * parameter name and toString labels are all looked up here by index. Index 26 is the last
   * segment of the error-reports path.
   */
  public static final String keyNames[];
  
  static 
  {
    String s[]=new String[27];
    s[0]=decode("");
    s[1]=decode("");
    s[2]=decode("");
    s[3]=decode("");
    s[4]=decode("");
    s[5]=decode("");
    s[6]=decode("");
    s[7]=decode("");
    s[8]=decode("");
    s[9]=decode("");
    s[10]=decode("");
    s[11]=decode("");
    s[12]=decode("");
    s[13]=decode("");
    s[14]=decode("");
    s[15]=decode("");
    s[16]=decode("");
    s[17]=decode("");
    s[18]=decode("");
    s[19]=decode("");
    s[20]=decode("");
    s[21]=decode("");
    s[22]=decode("");
    s[23]=decode("");
    s[24]=decode("");
    s[25]=decode("");
    s[26]=decode("");
    keyNames=s;
  }
  
  public LogConfig()
  {
    // logDir starts as null, so setLogDir must be called before getErrorReportsDirOnMachine, which
    // would otherwise throw NullPointerException.
    logDir = null;
    logLevel = Level.VERBOSE;
    maxLogFileSize = 10;
    licenseInfo = null;
    maxLogFileCount = -1;
    maxErrReportFileCount = 10;
    maxLogFileAge = 90;
    usageMeteringEnabled = false;
    statConfig = null;
  }

  // Reverses the XOR applied to the embedded string constants.
  private static String decode(String encoded)
  {
    // Uses the same XOR scheme as the lock manager, with a different five-key cycle.
    char[] chars = encoded.toCharArray();
    for (int index = 0; index < chars.length; index++)
    {
      int key;
      switch (index % 5)
      {
        case 0:
          key = 25;
          break;
        case 1:
          key = 34;
          break;
        case 2:
          key = 60;
          break;
        case 3:
          key = 42;
          break;
        default:
          key = 36;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    return new String(chars).intern();
  }


  public String getLogDir()
  {
    return logDir;
  }
  
  /**
   * Joins logDir, machineName and keyNames[26], adding a separator after logDir only if it lacks
   * one. For example, "/logs" and "m1" give "/logs/m1/" followed by keyNames[26] on Unix.
   */
  public String getErrorReportsDirOnMachine(String machineName)
  {
    String logDirPath = logDir;
    if(!logDirPath.endsWith(File.separator))
      logDirPath+=File.separator;
    return logDirPath+machineName+File.separator+keyNames[26];
  }
  
  /**
   * Stores the directory with a trailing separator, so "/logs" becomes "/logs/" on Unix. A null
   * dir throws NullPointerException, which defaultLogConfig catches.
   */
  public void setLogDir(String dir)
  {
    logDir = dir;
    if(!logDir.endsWith(File.separator))
      logDir += File.separator;
  }
  
  /**
   * Accepts only an absolute path that is either an existing writable directory or a directory
   * mkdirs manages to create. Null, empty and relative paths give false. Note that validating a
   * missing directory creates it.
   */
  public static boolean isValidLogDir(String dir)
  {
    if(dir == null || dir.isEmpty() )
    {
      return false;
    }
    else
    {
      File file = new File(dir);
      if(!file.isAbsolute())
      {
        return false;
      } else
      if(!file.exists())
      {
        return file.mkdirs();
      } else
      {
        return file.isDirectory() && FileUtil.canWrite(file.getAbsolutePath());
      }
    }
  }
  
  public Level getLogLevel()
  {
    return logLevel;
  }
  
  public void setLogLevel(Level level)
  {
    logLevel = level;
  }
  
  public int getMaxLogFileSize()
  {
    return maxLogFileSize;
  }
  
  public void setMaxLogFileSize(int size)
  {
    maxLogFileSize = size;
  }
  
  public void setMaxLogFileCount( int count ) {
    maxLogFileCount = count;
  }

  public int getMaxLogFileCount( ) {
    return maxLogFileCount;
  }

  public int getMaxErrReportFileCount()
  {
    return maxErrReportFileCount;
  }
  
  public void setMaxErrReportFileCount(int count)
  {
    maxErrReportFileCount = count;
  }
  
  public boolean isUsageMeteringEnabled()
  {
    return usageMeteringEnabled;
  }
  
  public void setUsageMeteringEnabled(boolean enabled)
  {
    usageMeteringEnabled = enabled;
  }
  
  /**
   * Returns the cutoff time, now minus maxLogFileAge days. With the default of 90 that is now
   * minus 7,776,000,000 ms. If the age is 0 or negative, it returns 0.
   */
  public long oldestFileAgeInMillis()
  {
    long l = 0L;
    if(maxLogFileAge > 0)
      l = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(maxLogFileAge);
    return l;
  }
  
  public int getMaxLogFileAge()
  {
    return maxLogFileAge;
  }
  
  public void setMaxLogFileAge(int days)
  {
    maxLogFileAge = days;
  }
  
  public void setLicenseInfo(String info)
  {
    licenseInfo = info;
  }
  
  public String getLicenseInfo()
  {
    return licenseInfo;
  }
  
  public StatConfig getStatConfig()
  {
    return statConfig;
  }
  
  public void setStatConfig(StatConfig statconfig)
  {
    this.statConfig = statconfig;
  }
  
  public String getStatisticsDir()
  {
    // Returns empty text when no StatConfig is set. setStatisticsDir does nothing in that case, so
    // a StatConfig must be set first.
    return statConfig != null ? statConfig.getStatisticsDir() : "";
  }
  
  public void setStatisticsDir(String statDir)
  {
    if(statConfig != null)
      statConfig.setStatisticsDir(statDir);
  }

  /**
   * @return JSONObject representation of a LogConfig
   */
  @Override
  public JSONObject toJSON() 
  {
    // The StatConfig is nested as its own JSON object only when present, and the level is put as
    // the Level object rather than as text.
    JSONObject jsonobject = new JSONObject();
    jsonobject.put(keyNames[0], logDir);
    jsonobject.put(keyNames[2], logLevel);
    jsonobject.put(keyNames[3], maxErrReportFileCount);
    jsonobject.put(keyNames[1], maxLogFileAge);
    jsonobject.put(keyNames[5], usageMeteringEnabled);
    if(statConfig != null)
      jsonobject.put(keyNames[4], statConfig.toJSON());
    return jsonobject;
  }
  
  public HashMap<String, String> toPropertiesHash() 
  {
    // Every value is a string form except the directory, which may be null.
    // getLogLevel().toString() throws if the level was set to null.
    HashMap hashmap = new HashMap();
    hashmap.put(keyNames[24], getLogLevel().toString());
    hashmap.put(keyNames[22], getLogDir());
    hashmap.put(keyNames[23], Integer.toString(getMaxErrReportFileCount()));
    hashmap.put(keyNames[21], Integer.toString(getMaxLogFileAge()));
    hashmap.put(keyNames[25], Boolean.toString(isUsageMeteringEnabled()));
    return hashmap;
  }

  public static LogConfig defaultLogConfig(String logHomeDir, String statsDir)
  {
    LogConfig logconfig = new LogConfig();
    logconfig.setStatConfig(StatConfig.defaultStatConfig(statsDir));
    try
    {
      // A null logHomeDir makes setLogDir throw. The exception is swallowed, leaving logDir null
      // while the StatConfig is still set.
      logconfig.setLogDir(logHomeDir);
    }
    catch(Exception exception) { }
    return logconfig;
  }
  
  
  public static LogConfig fromJSONString(String logConfigString)
  {
    // Copies Logger.opaqueFlag on entry. If JSONObject.opaqueFlag is nonzero at the end,
    // Logger.opaqueFlag is set to that entry value plus one.
    int saveCtr = Logger.opaqueFlag;
    // Null input is rejected before parsing.
    Args.checkForNull(keyNames[9], logConfigString);
    JSONObject jsonobject = new JSONObject(logConfigString);
    LogConfig logconfig = new LogConfig();
    // The directory is read without a has() check, unlike the optional fields below. Optional
    // fields that are absent keep their constructor defaults.
    logconfig.setLogDir(jsonobject.getString(keyNames[17]));
    if(jsonobject.has(keyNames[14]))
      logconfig.setLogLevel(Level.valueOf(jsonobject.getString(keyNames[16])));
    if(jsonobject.has(keyNames[18]))
      logconfig.setMaxErrReportFileCount(jsonobject.getInt(keyNames[13]));
    if(jsonobject.has(keyNames[10]))
      logconfig.setMaxLogFileAge(jsonobject.getInt(keyNames[11]));
    if(jsonobject.has(keyNames[19]))
      logconfig.setUsageMeteringEnabled(jsonobject.getBoolean(keyNames[15]));
    if(jsonobject.has(keyNames[12]))
      logconfig.setStatConfig(StatConfig.fromJSONObject(jsonobject.getJSONObject(keyNames[20])));
    if( (JSONObject.opaqueFlag!=0) )
    {
      ++saveCtr;
      Logger.opaqueFlag = saveCtr;
    }
    return logconfig;
  }
  
  public String toString()
  {
    // Includes only the directory, level and age, and ends with ']'.
    return (keyNames[6] + logDir + '\'' + keyNames[7] + logLevel + keyNames[8] + maxLogFileAge) + ']';
  }
}
