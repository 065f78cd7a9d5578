/*
 * Wraps an open stream and its FileLock on a lock file in a reference-counted handle that frees
 * everything once the count drops to zero. Each constructor starts the count at one; every addRef
 * must be matched by a release. When the last release runs, it deletes any temp file, releases the
 * lock, closes the stream and deletes the lock file. toJSON and fromJSON carry only the path and
 * count, so a restored Lock holds no stream or lock and its release acts on the files alone.
 */
package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileLock;

public class Lock
{
  private InputStream inputStream = null;
  private OutputStream outputStream = null;
  private FileLock fileLock = null;
  private String lockFilePath = null;
  private volatile int refCount = 0;
  private String tempPath = null;
  private static final String[] STRINGS = { decode(""), decode("") };

  public Lock(InputStream inputStream, FileLock fileLock, String lockFilePath)
  {
    this.fileLock = fileLock;
    this.lockFilePath = lockFilePath;
    this.inputStream = inputStream;
    this.refCount += 1;
  }

  public Lock(OutputStream outputStream, FileLock fileLock, String lockFilePath)
  {
    this.fileLock = fileLock;
    this.lockFilePath = lockFilePath;
    this.outputStream = outputStream;
    // Only writer locks get a temp path: the lock path plus a fixed suffix, which release deletes
    // if the file still exists.
    this.tempPath = (lockFilePath + STRINGS[1]);
    this.refCount += 1;
  }

  /**
   * Used by fromJSON, so no stream or FileLock is set and the count is taken as stored.
   */
  private Lock(String lockFilePath, int refCount)
  {
    this.lockFilePath = lockFilePath;
    this.refCount = refCount;
  }

  public String getLockFilePath()
  {
    return this.lockFilePath;
  }

  public int addRef()
  {
    this.refCount += 1;
    return this.refCount;
  }

  /**
   * Example: a new Lock (count 1) plus two addRef calls gives 3; three releases return 2, 1, then
   * 0 after cleanup.
   */
  public int release()
  {
    this.refCount -= 1;
    if (this.refCount > 0) {
      return this.refCount;
    }
    try
    {
      // delete the temp file if it is still there
      if ((this.tempPath != null) && (new File(this.tempPath).exists())) {
        new File(this.tempPath).delete();
      }
      if (this.fileLock != null) {
        // Failures releasing the lock are ignored so the streams below are still closed.
        try {
          this.fileLock.release();
        }
        catch (IOException e) {
        }
        catch (NullPointerException e)
        {
        }

        this.fileLock = null;
      }

      if (this.inputStream != null) {
        this.inputStream.close();
        this.inputStream = null;
      }

      if (this.outputStream != null) {
        this.outputStream.close();
        this.outputStream = null;
      }

      if (this.lockFilePath != null) {
        File file = new File(this.lockFilePath);
        // Files whose lowercased name ends with the first suffix are deleted at JVM exit; all
        // others are deleted at once.
        if (StringUtil.normalize(file.getName(), StringUtil.LOWER).endsWith(STRINGS[0])) {
          file.deleteOnExit();
        } else {
          file.delete();
          return this.refCount;
        }
      }
    }
    catch (IOException e) {
      // Close failures surface unchecked because release declares no checked exceptions.
      throw new RuntimeException(e);
    }

    return this.refCount;
  }

  public JSONObject toJSON()
  {
    JSONObject jsonObject = new JSONObject();
    jsonObject.put(pathJsonKey, this.lockFilePath);
    jsonObject.put(refCountJsonKey, this.refCount);
    return jsonObject;
  }

  public static Lock fromJSON(JSONObject jsonObj)
  {
    Lock lock = new Lock(jsonObj.getString(pathJsonKey), jsonObj.getInt(refCountJsonKey));
    return lock;
  }

  /**
   * Moves the file onto a new temp file and deletes that; returns false if the rename fails or the
   * temp file can't be created.
   */
  private boolean deleteByRename(String fileToBeDeletedPath)
  {
    try {
      File tempFile = File.createTempFile(String.valueOf(System.currentTimeMillis()), null);
      String dirPath = tempFile.getAbsolutePath();
      dirPath = dirPath.substring(0, dirPath.lastIndexOf(File.separator));
      File tempToBeDeleted = new File(dirPath);

      File lockFileToBeDeleted = new File(fileToBeDeletedPath);
      if (!lockFileToBeDeleted.renameTo(tempFile)) {
        return false;
      }
      return tempFile.delete();
    } catch (IOException e) {
      return false;
    }
  }

  // reverses the XOR masking of an embedded string
  private static String decode(String masked)
  {
    // Each char is XORed with one of five keys chosen by index mod 5, so applying it twice gives
    // back the input; the result is interned.
    char[] chars = masked.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int key;
      switch (index % 5) {
        case 0:
          key = 11;
          break;
        case 1:
          key = 116;
          break;
        case 2:
          key = 18;
          break;
        case 3:
          key = 97;
          break;
        default:
          key = 39;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    return new String(chars).intern();
  }

  private static String pathJsonKey;
  private static String refCountJsonKey;

  /**
   * Fills the key names that toJSON writes and fromJSON reads, so both use the same keys.
   */
  static
  {
    pathJsonKey = decode("");
    refCountJsonKey = decode("");
  }
}
