/*
 * Provides file-system locks across processes by taking java.nio FileLocks on a companion lock
 * file derived from a target path: a shared lock for readers and an exclusive lock for writers.
 * The blocking readLock and writeLock poll the non-blocking tryReadLock and tryWriteLock once a
 * second until they succeed or time out. Per-path monitor objects serialize attempts inside the
 * JVM. The fsLocks map lets callers in the same JVM reuse one shared lock, because a channel
 * throws OverlappingFileLockException when the JVM already holds an overlapping lock.
 */
package com.esri.arcgis.discovery.lock.filesystem;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.CommonMessages;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.concurrent.ConcurrentHashMap;

public class FSLockManagerLinux {

  /**
   * Holds the read locks this JVM currently owns, keyed by lock-file path. Only tryReadLock adds
   * entries. tryWriteLock removes the entry for its own path.
   */
  private static final ConcurrentHashMap<String, FSLock> fsLocks;
  /**
   * Holds one monitor per lock-file path. Entries are created with putIfAbsent and never removed,
   * so every thread locking the same path synchronizes on the same object.
   */
  private static final ConcurrentHashMap<String, Object> lockMonitors;
  public static final String INFO_EXT = "";
  public static final String LOCK_EXT = "";
  private static Logger logger;
  /**
   * Holds the suffixes used to build file names. Index 1 is for read-lock files and index 0 for
   * write-lock files. Indexes 3 and 2, joined in that order, name the info file that
   * logLockConflictInfo reads.
   */
  private static final String lockNames[];

  static 
  {
    String s[] =new String[4];
    s[0]=decode("");
    s[1]=decode("");
    s[2]=decode("");
    s[3]=decode("");
    lockNames=s;
    fsLocks = new ConcurrentHashMap<String, FSLock>();
    lockMonitors = new ConcurrentHashMap<String, Object>();
    // The logger stays null until initLogger is called; every logging site checks for null, so the
    // manager works without one.
    logger = null;
  }
  
  public FSLockManagerLinux() {
    super();
  }

  // Reverses the XOR applied to the embedded string constants.
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    // Each character is XORed with a key chosen by its position modulo 5, so the key pattern
    // repeats every five characters.
    for (int index = 0; index < chars.length; index++)
    {
      int key;
      switch (index % 5)
      {
        case 0:
          key = 12;
          break;
        case 1:
          key = 49;
          break;
        case 2:
          key = 37;
          break;
        case 3:
          key = 89;
          break;
        default:
          key = 50;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    return new String(chars).intern();
  }

  public static void initLogger(Logger uservarlogger) 
  {
    logger = uservarlogger;
  }

  public static FSLock readLock(String filename, long waitTimeMillis) throws Exception 
  {    
    return readLock(filename, waitTimeMillis, false);
  }

  /**
   * Retries tryReadLock until it succeeds, then returns the lock, or returns null on timeout. The
   * sleep comes before the deadline check, so a failed attempt always costs at least one second,
   * even when waitTimeMillis is 0. For example, with waitTimeMillis 2500 the attempts run at about
   * 0, 1000 and 2000 ms, and null is returned near 3000 ms.
   */
  public static FSLock readLock(String filename, long waitTimeMillis, boolean bWriteLockInfo) throws Exception 
  {
    // The flag is read once before the loop. If it is nonzero, the method gives up after the first
    // failed attempt and its one-second sleep.
    int opaqueFlag = FSLock.opaqueFlag;
    FSLock fslock = null;
    long deadline = System.currentTimeMillis() + waitTimeMillis;
    while(fslock == null) {
      try
      {
        // tryReadLock catches its own exceptions and returns null, so any failure inside it is
        // retried like contention until the deadline.
        fslock = tryReadLock(filename, bWriteLockInfo);
        if(fslock == null)
        {
          Thread.sleep(1000L);
          if(System.currentTimeMillis() >= deadline || opaqueFlag != 0)
          {
            if(logger != null)
            {
              logger.debug(CommonMessages.READ_LOCK_WAIT_TIME_EXPIRED.getMessage(new Object[] {
                      filename, Long.valueOf(waitTimeMillis)
              }));
            }
            return null;
          }
        }
      }
      catch(Exception exception)
      {
        throw exception;
      }
    }
    return fslock;
  }

  public static FSLock writeLock(String filename, long waitTimeMillis) throws Exception 
  {
    return writeLock(filename, waitTimeMillis, false);

  }

  /**
   * Uses the same polling and timeout rules as readLock, but calls tryWriteLock and logs the
   * write-lock timeout message.
   */
  public static FSLock writeLock(String filename, long waitTimeMillis, boolean bWriteLockInfo) throws Exception 
  {
    int opaqueFlag = FSLock.opaqueFlag;
    FSLock fslock = null;
    long deadline = System.currentTimeMillis() + waitTimeMillis;
    while(fslock == null) {
      try
      {
        fslock = tryWriteLock(filename, bWriteLockInfo);
        if(fslock == null)
        {
          Thread.sleep(1000L);
          if(System.currentTimeMillis() >= deadline || opaqueFlag != 0)
          {
            if(logger != null)
            {
              logger.debug(CommonMessages.WRITE_LOCK_WAIT_TIME_EXPIRED.getMessage(new Object[] {
                      filename, Long.valueOf(waitTimeMillis)
              }));
            }
            return null;
          }
        }
      }
      catch(Exception exception)
      {
        throw exception;
      }
    }
    return fslock;
  }

  public static FSLock tryReadLock(String filePath)
  {    
    return tryReadLock(filePath, false);
  }

  /**
   * Makes one non-blocking attempt at a shared lock on filePath's read-lock file. It returns null
   * if another process holds a conflicting lock or if any exception occurs. When bWriteLockInfo is
   * true, a successful lock also has its info written through FSLockManager.writeLockInfo.
   */
  public static FSLock tryReadLock(String filePath, boolean bWriteLockInfo)
  {

    FSLock fslock = null;
    try
    {
      String lockPath = canonicalPath(filePath, lockNames[1]);
      lockMonitors.putIfAbsent(lockPath, new Object());
      // putIfAbsent followed by get means two threads racing to create a monitor still end up
      // synchronizing on the same object.
      synchronized(lockMonitors.get(lockPath)) {
        File file = new File(lockPath);
        // Creates the lock file on first use; when the file already exists this does nothing and
        // the file is left in place.
        file.createNewFile();
        FileInputStream fileinputstream = new FileInputStream(file);
        FileLock filelock;
        fslock = null;
        try
        {
          // Locks the range from 0 to Long.MAX_VALUE, which covers the whole file at any size. A
          // shared lock needs a readable channel, which is why a FileInputStream is used.
          filelock = fileinputstream.getChannel().tryLock(0L, 0x7fffffffffffffffL, true);
          // A null result means another process holds a conflicting lock; the stream is closed
          // before returning.
          if(filelock == null)
          {
            fileinputstream.close();
            FSLock fslock1 = null;
            return fslock1;
          }
          // The last argument is false here, while tryWriteLock passes true.
          fslock = new FSLock(fileinputstream, filelock, file.getAbsolutePath(), false);
          fsLocks.put(lockPath, fslock);
        }
        catch(OverlappingFileLockException overlappingfilelockexception)
        {
          // This JVM already holds the shared lock; reuse it, keeping this stream open until it is released.
          FSLock existingLock = fsLocks.get(lockPath);
          if(existingLock != null) {
            existingLock.addRef(fileinputstream);
            fslock = existingLock;
          }
        }
        // If an overlap was reported but fsLocks has no entry for the path, null is returned.
        if(fslock == null)
        {
          return fslock;
        }
        // putIfAbsent keeps whichever lock was registered first for the path.
        fsLocks.putIfAbsent(lockPath, fslock);
        if(bWriteLockInfo)
        {
          FSLockManager.writeLockInfo(file.getAbsoluteFile());
        }
        return fslock;
      }
    }
    catch(Exception ex)
    {
      return null;
    }
  }

  public static FSLock tryWriteLock(String filename)
  {
    return tryWriteLock(filename, false);
  }

  /**
   * Makes one non-blocking attempt at an exclusive lock. Opening a FileOutputStream without append
   * truncates the lock file each time.
   */
  public static FSLock tryWriteLock(String filename, boolean bWriteLockInfo)
  {
    FSLock fslock = null;
    try
    {
      String lockPath = canonicalPath(filename, lockNames[0]);
      lockMonitors.putIfAbsent(lockPath, new Object());
      synchronized(lockMonitors.get(lockPath)) {
        File file = new File(lockPath);
        file.createNewFile();
        FileOutputStream fileoutputstream = new FileOutputStream(file);
        try
        {
          // The no-argument tryLock locks the whole file exclusively. It returns null when another
          // process holds a lock on the file. It throws OverlappingFileLockException when this JVM
          // already holds a lock on the same file, and the catch below turns that into null after
          // closing the stream.
          FileLock filelock = fileoutputstream.getChannel().tryLock();
          if(filelock == null)
          {
            fileoutputstream.close();
            FSLock fslock1 = null;
            return fslock1;
          }
          fslock = new FSLock(fileoutputstream, filelock, file.getAbsolutePath(), true);
          if(bWriteLockInfo)
            FSLockManager.writeLockInfo(file.getAbsoluteFile());
          // Discards any read-lock entry stored under this path; write locks are never added to
          // fsLocks.
          fsLocks.remove(lockPath);
        }
        catch(Exception exception)
        {
          try
          {
            if(fileoutputstream != null)
              fileoutputstream.close();
            return null;
          }
          catch(Exception exception1)
          {
            // A failing close is rethrown to the outer catch, which also returns null.
            throw exception1;
          }
        }
        return fslock;
      }
    }
    catch(Exception exception2)
    {
      return null;
    }
  }

  /**
   * For a directory, the lock file goes inside it as directory plus separator plus suffix. For
   * anything else, the suffix is appended directly to the canonical file name. getCanonicalPath
   * resolves "." and ".." segments and symbolic links, so different spellings of one path share a
   * lock file and a monitor.
   */
  private static String canonicalPath(String path, String suffix) throws IOException {
    File file = new File(path);
    try
    {
      if(file.isDirectory())
        return file.getCanonicalPath() + File.separator + suffix;
    }
    catch(IOException ioexception)
    {
      throw ioexception;
    }
    return file.getCanonicalPath() + suffix;
  }

  /**
   * Builds the info file name as conflictingLock followed by lockNames[3] and lockNames[2]. It
   * reads that file if it exists, using empty text otherwise, and logs the text with desiredLock
   * at debug level. Any exception is swallowed, so logging a conflict does not propagate errors to
   * the caller.
   */
  public static void logLockConflictInfo(String desiredLock, String conflictingLock) 
  {    
    try
    {
      String infoPath = conflictingLock + lockNames[3] + lockNames[2];
      String lockInfo;
      try
      {
        lockInfo = (new File(infoPath)).exists() ? FileUtil.readFileAsString(infoPath) : "";
      }
      catch(Exception exception)
      {
        throw exception;
      }
      try
      {
        if(logger != null)
        {
          logger.debug(CommonLogCode.LOCK_CONFLICT_INFO.params(new Object[] {
                  desiredLock, lockInfo
          }).message());
        }
      }
      catch(Exception exception1)
      {
        throw exception1;
      }
    }
    catch(Exception ex)
    {
    }

  }

}
