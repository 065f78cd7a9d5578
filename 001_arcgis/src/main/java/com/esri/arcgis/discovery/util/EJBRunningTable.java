/*
 * Keeps a per-service table of running instances as files on disk under a runtime directory. Each
 * registered instance is a file named by its service ID, and the file's content is a context ID.
 * The constructor fixes the table folder and a recycling subfolder beneath it. acquireLock returns
 * null when the table folder is missing, so until createTable has run, the locked operations
 * proceed without a lock. Recycling has three steps: beginRecycling swaps selected pin files for
 * suffixed empty files, startInstanceRecycling moves one service's suffixed file into the
 * recycling folder, and finishInstanceRecycling deletes that folder.
 */
package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.lock.filesystem.FSLock;
import com.esri.arcgis.discovery.lock.filesystem.FSLockManager;

import java.io.File;
import java.io.FileFilter;
import java.util.HashSet;

public class EJBRunningTable
{
  /**
   * Folder holding this service's pin files; it always ends in a separator, so file names are
   * appended directly.
   */
  protected String tablePath = null;
  /**
   * Subfolder of tablePath whose existence makes startInstanceRecycling refuse to start another
   * recycle.
   */
  protected String recyclingPath = null;
  /**
   * Fully qualified service name built from the folder, service and type names.
   */
  protected String fqsn = null;
  private String runtimeDir = null;

  private static final String spareName;
  private static final String spareLabel;
  private static final String spareTag;

  /**
   * Path segments, name prefixes and suffixes used to build table paths; filled once by the static
   * block.
   */
  private static final String lookupStrings[];

  static
  {
    spareTag = decode("");
    spareName = decode("");
    spareLabel = decode("");

    String[] table = new String[9];
    table[0] = decode("");
    table[1] = decode("");
    table[2] = decode("");
    table[3] = decode("");
    table[4] = decode("");
    table[5] = decode("");
    table[6] = decode("");
    table[7] = decode("");
    table[8] = decode("");
    lookupStrings = table;
  }

  // lock related constants
  private final static long lockTimeoutMs = 60*1000; // lock acquisition timeout in milliseconds

  /**
   * Static flag shared by every table in the process rather than held per service; clean resets
   * it.
   */
  private static boolean servicesStarted=false;

  /**
   * decodes an obfuscated string by XOR with a repeating five-value key.
   */
  private static String decode(String text)
  {
    char[] chars = text.toCharArray();
    // Each character is XORed with the key for its position modulo 5, so applying the routine
    // twice restores the input.
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      switch (i % 5)
      {
        case 0:
          key = 59;
          break;
        case 1:
          key = 46;
          break;
        case 2:
          key = 90;
          break;
        case 3:
          key = 101;
          break;
        default:
          key = 84;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  /**
   * Example: runtimeDir "/rt", folder "maps", service "A" and type "B" give
   * "/rt/<segment>/maps/AB/". The service and type names are joined with nothing between them.
   */
  public EJBRunningTable(String folderName, String serviceName, String serviceTypeName, String runtimeDir) throws Exception
  {
    this.fqsn = ServiceNameBuilder.buildFQServiceName(folderName, serviceName, serviceTypeName);
    this.runtimeDir = runtimeDir;
    this.tablePath = runtimeDir + File.separator + lookupStrings[7] + File.separator;

    // A null or empty folder adds no level, so services outside a folder sit one level higher.
    if (!isEmptyName(folderName))
      this.tablePath += folderName + File.separator;

    this.tablePath += serviceName + "" + serviceTypeName + File.separator;
    this.recyclingPath = tablePath + lookupStrings[6] + File.separator;
  }

  /**
   * get the context IDs of the registered EJB instances.
   */
  public String[] getContextIDs() throws Exception
  {
    // A set is used, so instances registered with the same context ID are reported once.
    HashSet ctxtSet = new HashSet();
    try
    {
      File[] pinFiles = new File(tablePath).listFiles();
      if (pinFiles != null && pinFiles.length > 0)
      {
        for (File pinFile : pinFiles)
        {
          // Entries with the reserved prefix are skipped; every other entry's content is read as a
          // context ID.
          if (!pinFile.getName().startsWith(lookupStrings[0]))
            ctxtSet.add(FileUtil.readFileAsString(pinFile.getAbsolutePath()));
        }
      }
    }
    catch (Exception e)
    {
      throw e;
    }
    // Returns an empty array when the folder is missing or empty.
    return (String[]) ctxtSet.toArray(new String[0]);
  }

  /**
   * get the number of EJB instances that are running.<br>
   */
  public int getNumAttempts()
  {
    // Counts every entry in the folder whatever its name, and returns 0 when the folder doesn't
    // exist.
    File[] pinFiles = new File(tablePath).listFiles();
    return (pinFiles!=null ? pinFiles.length : 0);
  }

  /**
   * clean the running table folder in runtime<br>
   */
  public static void clean(String runtimeDir)
  {
    try
    {
      // If deletion throws, the started flag is left unchanged because the exception skips the
      // next line.
      FileUtil.deleteDir(runtimeDir + File.separator + lookupStrings[1]);
      setServicesStarted(false);
    }
    catch (Exception e)
    {
      //ignore
    }
  }

  /**
   * create an EJBRuntime table.
   */
  public void createTable() throws Exception
  {
    // mkdirs also creates any missing parent folders; an existing folder is left as it is.
    File f = new File(tablePath);
    try
    {
      if (!f.exists())
        f.mkdirs();
    }
    catch (Exception e)
    {
      throw e;
    }
  }

  /**
   * delete the EJBRuntime table.
   */
  public void deleteTable()
  {
    FileUtil.deleteDir(tablePath);
  }

  /**
   * Register an EJB instance for the current service.
   *
   */
  public void registerInstance(String contextID, String serviceID)
  {
    FSLock lock = null;
    try
    {
      // The pin file is named by the service ID alone, so a second registration for the same ID
      // reuses the same file.
      File newFile = new File(tablePath + serviceID);
      try
      {
        if (!newFile.exists())
          newFile.createNewFile();
      }
      catch (Exception e)
      {
        throw e;
      }

      // Stores the context ID that getContextIDs later reads back; failures are swallowed below.
      FileUtil.writeStringToFile(newFile.getAbsolutePath(), contextID, true);
    }
    catch (Exception e)
    {
      //ignore any errors
    }
    finally
    {
      try
      {
        if (lock!=null)
          lock.release();
      }
      catch (Exception e)
      {
        throw e;
      }
    }
  }

  /**
   * unregister an EJB instance for the current service.
   *
   */
  public void unregisterInstance(String serviceID)
  {
    FSLock lock = null;
    try
    {
      lock = acquireLock(lockTimeoutMs);

      // Both the plain pin file and its suffixed counterpart are removed, so the instance leaves
      // no file whichever recycling state it was in.
      File rtFile = new File(tablePath + serviceID);
      try
      {
        if (rtFile.exists())
          rtFile.delete();
      }
      catch (Exception e)
      {
        throw e;
      }

      File markedFile = new File(tablePath + serviceID + lookupStrings[4]);
      try
      {
        if (markedFile.exists())
          markedFile.delete();
      }
      catch (Exception e)
      {
        throw e;
      }
    }
    catch (Exception e)
    {
      //ignore any errors
    }
    finally
    {
      try
      {
        if (lock!=null)
          lock.release();
      }
      catch (Exception e)
      {
        throw e;
      }
    }
  }

  /**
   * rename/delete all the pin files in order to enable recycling.
   */
  public int beginRecycling()
  {
    FSLock lock = null;
    try
    {
      lock = acquireLock(lockTimeoutMs);
      int numFiles = 0;

      // With false passed in, the filter keeps plain files without its main suffix and rejects any
      // file with either of its two excluded suffixes.
      File[] pinFiles = new File(tablePath).listFiles(new SuffixFileFilter(false));
      if (pinFiles != null && pinFiles.length > 0)
      {
        for (File pinFile : pinFiles)
        {
          // Each selected file is replaced by an empty file whose name is the full path plus a
          // suffix, so its content is dropped.
          File markedFile = new File(pinFile.getPath() + lookupStrings[8]);
          pinFile.delete();
          markedFile.createNewFile();
        }
      }

      // Counts the files that were selected whether or not each delete succeeded; for example, 3
      // pin files give 3. An exception from createNewFile makes the method return 0.
      numFiles = (pinFiles !=null ? pinFiles.length : 0);
      return numFiles;
    }
    catch (Exception e)
    {
      return 0;
    }
    finally
    {
      try
      {
        if (lock!=null)
          lock.release();
      }
      catch (Exception e)
      {
        throw e;
      }
    }
  }

  /**
   * start the recycle of an EJB instance of the current service.
   */
  public boolean startInstanceRecycling(String serviceID)
  {
    FSLock lock = null;
    try
    {
      // The lock is taken only when this service ID has a file with the recycle suffix; otherwise
      // false is returned without locking.
      File fileForRecycle = new File(tablePath + serviceID + lookupStrings[3]);
      boolean recycled = false;
      if (fileForRecycle.exists())
      {
        lock = acquireLock(lockTimeoutMs);

        File recycleDir = new File(recyclingPath);
        try
        {
          // only one recycle at a time: an existing recycling folder means another one is in progress
          if (recycleDir.exists() || !recycleDir.mkdirs())
            return false;
        }
        catch (Exception e)
        {
          throw e;
        }

        // The file moves into the recycling folder under another suffix. If renameTo fails, false
        // is returned and the recycling folder stays in place.
        recycled = fileForRecycle.renameTo(new File(recyclingPath + serviceID + lookupStrings[2]));
      }
      return recycled;
    }
    catch (Exception e)
    {
      return false;
    }
    finally
    {
      try
      {
        if (lock!=null)
          lock.release();
      }
      catch (Exception e)
      {
        throw e;
      }
    }
  }

  /**
   * finish the recycle of an EJB instance of the current service.
   */
  public void finishInstanceRecycling(String serviceID)
  {
    FSLock lock = null;
    try
    {
      lock = acquireLock(lockTimeoutMs);
      // Deletes the recycling folder and everything in it, so the next startInstanceRecycling call
      // can create it again.
      FileUtil.deleteDir(this.recyclingPath);
    }
    catch (Exception e)
    {
      //ignore any errors
    }
    finally
    {
      try
      {
        if (lock!=null)
          lock.release();
      }
      catch (Exception e)
      {
        throw e;
      }
    }
  }

  /**
   * determines if name is empty, either empty string or null.<br>
   *
   */
  private boolean isEmptyName(String name)
  {
    if (name == null || name.length() == 0 || name.equalsIgnoreCase(""))
      return true;
    return false;
  }

  /**
   * Acquire a mutual exclusion lock to synchronize access to the EJBRunning table.
   */
  private FSLock acquireLock(long timeoutMs) throws Exception
  {
    FSLockManager lockManager = null;
    FSLock ejbRuntimeTableLock = null;
    // The lock name sits under the table path, so each service's table has its own lock.
    String lockName = tablePath + lookupStrings[5];

    try
    {
      File file = new File(tablePath);
      // Without the table folder, no lock is taken and null is returned; callers then carry on
      // unlocked.
      if (!file.exists())
        return null;
    }
    catch (Exception e)
    {
      throw e;
    }

    lockManager = FSLockManager.getInstance();
    // timeoutMs is handed to the lock manager (callers here pass 60 000 ms), and a null result
    // becomes an exception carrying the folder-in-use message.
    ejbRuntimeTableLock = lockManager.globalExclusiveLock(lockName, timeoutMs);
    try
    {
      if (ejbRuntimeTableLock == null)
        throw new Exception(CommonLogCode.FOLDER_IN_USE.params(tablePath).message());
      else
        return ejbRuntimeTableLock;
    }
    catch (Exception e)
    {
      throw e;
    }
  }

  public static boolean areServicesStarted()
  {
    return servicesStarted;
  }


  public static void setServicesStarted(boolean servicesStarted)
  {
    EJBRunningTable.servicesStarted = servicesStarted;
  }

  /**
   * Decides on plain files by the suffix of their path after it is normalized in LOWER mode. The
   * include flag chooses whether files with the main suffix are kept or all others are.
   */
  private class SuffixFileFilter implements FileFilter
  {
    private static final String suffixes[];
    static
    {
      String[] table = new String[3];
      table[0] = decodeSuffix("");
      table[1] = decodeSuffix("");
      table[2] = decodeSuffix("");
      suffixes = table;
    }

    boolean include = false;

    /**
     * decodes an obfuscated string by XOR with a repeating five-value key.
     */
    private static String decodeSuffix(String text)
    {
      // Same scheme as the outer decode, but with its own five key values.
      char[] chars = text.toCharArray();
      for (int i = 0; i < chars.length; i++)
      {
        int key;
        switch (i % 5)
        {
          case 0:
            key = 57;
            break;
          case 1:
            key = 120;
            break;
          case 2:
            key = 15;
            break;
          case 3:
            key = 105;
            break;
          default:
            key = 95;
            break;
        }
        chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars).intern();
    }

    SuffixFileFilter(boolean _include)
    {
      this.include = _include;
    }

    @Override
    public boolean accept(File file)
    {
      if (file.isDirectory())
        return false;

      String filename = StringUtil.normalize(file.getAbsolutePath(), StringUtil.LOWER);
      if (filename.endsWith(suffixes[2]) || filename.endsWith(suffixes[1]))
        return false;

      // Example: with include false, a file ending in the main suffix is rejected and one with
      // none of the three suffixes is accepted.
      boolean match = filename.endsWith(suffixes[0]);
      return (this.include ? match : !match);
    }
  }
}
