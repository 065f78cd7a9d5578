/*
 * Runs one backup of a written KMZ file as a Callable, using the owning KmlContentManager's store
 * and logger. The backup is first tried once. If that attempt throws, a warning is logged and
 * further attempts go through CallableUtil.retryUntil with a BackupRetryAction bound to this task.
 * Backup errors are logged rather than propagated, and call returns null.
 */
package com.esri.arcgis.discovery.admin.kml;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.util.CallableUtil;

import java.util.concurrent.Callable;

class KmzBackupTask
  implements Callable<Object>
{
  /**
   * All three fields are fixed at construction. The manager's store and logger are read only when
   * call runs.
   */
  final String pathToKmz;
  final String kmzItemName;
  final KmlContentManager manager;
  
  KmzBackupTask(KmlContentManager manager, String pathToKmz, String kmzItemName)
  {
    this.manager = manager;
    this.pathToKmz = pathToKmz;
    this.kmzItemName = kmzItemName;
  }
  
  public Object call()
    throws Exception
  {
    try
    {
      // The debug text wraps the path between msgStrings[0] and msgStrings[2].
      this.manager.logger.debug(msgStrings[0] + this.pathToKmz + msgStrings[2]);
      this.manager.store.putKmzBackup(this.kmzItemName, this.pathToKmz);
      this.manager.logger.log(Level.VERBOSE, AgsadminLogCode.KMZ_BACKUP_SUCCESS.params(new String[] {this.pathToKmz }), new String[0]);
    }
    catch (Exception e)
    {
      // The first exception is kept only at debug level. The warning that follows names just the
      // path.
      this.manager.logger.debug(e);
      this.manager.logger.log(Level.WARNING, 
      
        AgsadminLogCode.KMZ_BACKUP_FAILED_RETRYING.params(new String[] {this.pathToKmz }), new String[0]);
      
      try
      {
        // The label passed to the retry helper wraps the path between msgStrings[1] and
        // msgStrings[3]. BackupRetryAction gets this task so it can reach the same path, item name
        // and manager.
        CallableUtil.retryUntil(10, 1000, msgStrings[1] + this.pathToKmz + msgStrings[3], new BackupRetryAction(this));
        
        // This runs only if retryUntil returns normally.
        this.manager.logger.log(Level.WARNING, 
          AgsadminLogCode.KMZ_BACKUP_SUCCESS_AFTER_RETRIES.params(new String[] {this.pathToKmz }), new String[0]);
      }
      catch (Exception retryException)
      {
        // Giving up is logged at SEVERE and not rethrown, so the executor sees the task complete
        // either way.
        this.manager.logger.debug(retryException);
        this.manager.logger.log(Level.SEVERE, 
          AgsadminLogCode.KMZ_BACKUP_FAILED_AFTER_RETRIES.params(new String[] {this.pathToKmz }), new String[0]);
      }
    }
    
    return null;
  }
  
  /**
   * The slots are used in pairs: 0 with 2 for the debug line, and 1 with 3 for the retry label.
   */
  private static final String[] msgStrings;
  
  // Decodes the class's string table with a rotating XOR key.
  static
  {
    String[] decStr = new String[4];
    String[] target = decStr;
    int index = 0;
    String encoded = "";
    int swtch = -1;
    // Entries are filled in the same slot order as in KmlContentManager, one character per XOR
    // step. The five-value key cycle here is different.
    outer: while (true) {
      int currentSwtch = swtch;
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int pos = 0;
      int end = length;
      char[] buffer = chars;
      int state;
      if (length == 1) {
        state = 0;
      } else {
        state = 1;
      }
      while (true) {
        if (state == 0) {
          char[] work = buffer;
          int at = pos;
          while (true) {
            char ch = work[at];
            int key;
            // The key depends on pos % 5, so positions 1 and 6 share the second key.
            switch (pos % 5) {
              case 0:
                key = 19;
                break;
              case 1:
                key = 84;
                break;
              case 2:
                key = 27;
                break;
              case 3:
                key = 25;
                break;
              default:
                key = 36;
                break;
            }
            work[at] = (char) (ch ^ key);
            pos++;
            if (end != 0) {
              break;
            }
            work = buffer;
            at = end;
          }
          state = 1;
          continue;
        }
        if (end <= pos) {
          String result = new String(buffer).intern();
          switch (currentSwtch) {
            case 0:
              target[index] = result;
              target = decStr;
              index = 2;
              encoded = "";
              swtch = 1;
              continue outer;
            case 1:
              target[index] = result;
              target = decStr;
              index = 3;
              encoded = "";
              swtch = 2;
              continue outer;
            case 2:
              target[index] = result;
              // msgStrings is assigned only after the last slot is filled.
              msgStrings = decStr;
              break outer;
            default:
              target[index] = result;
              target = decStr;
              index = 1;
              encoded = "";
              swtch = 0;
              continue outer;
          }
        }
        state = 0;
      }
    }
  }
}
