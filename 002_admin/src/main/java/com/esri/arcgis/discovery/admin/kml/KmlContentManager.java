/*
 * Keeps KML content as packages in a ConfigStore and as zip files in the first configured KML
 * server directory. initialize must supply the store before any other instance method runs,
 * because every lookup and write goes through that field. createKmz gives the item a fresh UUID,
 * zips the serialized KML document into a file named after the item, and records the item in the
 * store. When the store asks for directory backups, it also hands the file to a KmzBackupTask
 * through CallableUtil. getKmzItems and getKmzItem filter the store's packages by name, and
 * getItemDirectory checks a package against both the store and the disk.
 */
package com.esri.arcgis.discovery.admin.kml;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.XMLUtil;
import com.esri.arcgis.discovery.util.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.w3c.dom.Document;

public class KmlContentManager {
  /**
   * The methods below copy this into a local once, at entry. A nonzero value makes each package
   * loop stop after its first element and makes createKmz invert SiteManager.toggleFlag before
   * returning.
   */
  public static int stopFlag;
  /**
   * Null until initialize runs. KmzBackupTask reads this field directly, so a backup uses
   * whichever store is current when it executes.
   */
  ConfigStore store = null;
  /**
   * Package-visible so that KmzBackupTask can log through the same logger.
   */
  Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
  
  public KmlContentManager()
  {
  }
  
  /**
   * Holder idiom: the JVM creates the shared instance the first time getInstance touches this
   * class, and class initialization makes that thread-safe.
   */
  private static class InstanceHolder
  {
    private static final KmlContentManager instance = new KmlContentManager();
  }
  
  public static KmlContentManager getInstance()
  {
    return InstanceHolder.instance;
  }
  
  public void initialize(ConfigStore store)
  {
    this.store = store;
  }
  
  public Item[] getKmzItems()
    throws AdminException
  {
    int c = stopFlag;
    Collection kmzItems = new ArrayList();
    try
    {
      Item[] allPkgs = this.store.getAllPkgs();
      Item[] items;
      // A package is kept when its lowercased name contains kmlStrings[0] at an index above zero.
      // A name holding it only at position 0 is skipped, and an absent match gives -1.
      int i = (items = allPkgs).length; for (int j = 0; j < i; j++) { Item pkgItem = items[j];
        if (pkgItem.getItemName().toLowerCase().lastIndexOf(kmlStrings[0]) > 0) {
          // If any matching package's file is missing, getItemDirectory throws, and the whole
          // listing fails instead of skipping that item.
          String fileLocation = getItemDirectory(pkgItem);
          // This mutates the Item object returned by the store.
          pkgItem.setPathOnServer(fileLocation);
          kmzItems.add(pkgItem);
        }
        if (c != 0) {
          break;
        }
      }
    }
    catch (AdminException e)
    {
      throw e;
    }
    // With no matches the result is a zero-length array, not null.
    return (Item[])kmzItems.toArray(new Item[0]);
  }
  
  public Item getKmzItem(String itemName)
    throws AdminException
  {
    int c = stopFlag;
    try
    {
      Item[] allPkgs = this.store.getAllPkgs();
      Item[] items;
      int i = (items = allPkgs).length; for (int j = 0; j < i; j++) { Item pkgItem = items[j];
        String pkgItemName = pkgItem.getItemName();
        // Two conditions must both hold: the lowercased name contains kmlStrings[1] past index 0,
        // and it equals itemName ignoring case. The first such package wins, and null is returned
        // when none matches.
        if ((pkgItemName.toLowerCase().lastIndexOf(kmlStrings[1]) > 0) && (pkgItemName.equalsIgnoreCase(itemName))) {
          return pkgItem;
        }
        if (c != 0) {
          break;
        }
      }
    }
    catch (AdminException e)
    {
      throw e;
    }
    return null;
  }
  
  public String createKmz(Document kmlDoc, Item item)
    throws AdminException, IOException
  {
    int c = stopFlag;
    Args.checkForNull(new Object[] { kmlDoc });
    Args.checkForNull(new Object[] { item });
    FileOutputStream fos = null;
    String itemID = "";
    try
    {
      // Each call assigns a new ID, even when it reuses an Item. The item is mutated before any
      // later step can fail.
      itemID = "" + UUID.randomUUID().toString();
      item.setItemID(itemID);
      
      ServerDirectory kmlDir = getKmlDirectory();
      // The path comes only from the item name, so two items with the same name map to the same
      // file.
      String fname = kmlDir.getDirectoryPath() + File.separator + item.getItemName();
      
      String kmlStr = XMLUtil.xmlDocumentToString(kmlDoc);
      // The archive holds one entry named kmlStrings[3]. Its bytes come from getBytes(), which
      // uses the platform default charset.
      ZipUtil.zip(fname, new String[] { kmlStrings[3] }, new byte[][] { kmlStr.getBytes() });
      
      // The store is written only after the zip succeeds, so a failed zip leaves no package
      // record.
      this.store.putPkg(item);
      if (this.store.doBackupServerDirectories()) {
        backupKmzAsync(item.getItemName(), fname);
      }
    }
    catch (Exception e)
    {
      // Any failure here is logged at SEVERE and rethrown wrapped under KMZ_CREATION_FAILED. That
      // includes errors from the store and from scheduling the backup.
      AgsadminLogCode code = AgsadminLogCode.KMZ_CREATION_FAILED;
      this.logger.log(Level.SEVERE, code, e);
      throw new AdminException(code, e);
    }
    finally
    {
      try
      {
        if (fos != null) {
          fos.close();
        }
      }
      catch (Exception closeException) {
        throw closeException;
      }
    }
    if (c != 0) {
      SiteManager.toggleFlag = !SiteManager.toggleFlag;
    }
    return itemID;
  }
  
  private void backupKmzAsync(String kmzItemName, String pathToKmz)
    throws Exception
  {
    List tasks = new ArrayList();
    tasks.add(new KmzBackupTask(this, pathToKmz, kmzItemName));
    
    CallableUtil.execute(tasks);
  }
  
  private ServerDirectory getKmlDirectory()
    throws AdminException
  {
    // If several KML directories are configured, only the first one returned is used. An empty
    // result raises AdminException with the KML_DIR_NOT_CONFIGURED message.
    ServerDirectory[] kmlDirs = this.store.getAllServerDirs(ServerDirectoryType.KML);
    try
    {
      if (kmlDirs.length == 0)
      {
        String msg = AgsadminLogCode.KML_DIR_NOT_CONFIGURED.message();
        throw new AdminException(msg);
      }
    }
    catch (AdminException e)
    {
      throw e;
    }
    return kmlDirs[0];
  }
  
  public String getItemDirectory(Item item)
    throws AdminException
  {
    Args.checkForNull(new Object[] { item });
    String fname = "";
    try
    {
      String itemID = item.getItemID();
      try
      {
        // The store check comes before any file-system access. An unknown ID is reported as
        // INVALID_ITEM_ID inside the outer handler.
        if (!this.store.existsPkg(itemID))
        {
          AgsadminLogCode code = AgsadminLogCode.INVALID_ITEM_ID;
          throw new Exception(code.params(new String[] { itemID }).message());
        }
      }
      catch (Exception e)
      {
        throw e;
      }
      ServerDirectory kmlDir = getKmlDirectory();
      
      // The path is built the same way createKmz builds it, so the two agree for any item.
      fname = kmlDir.getDirectoryPath() + File.separator + item.getItemName();
      File f = new File(fname);
      if (!f.exists())
      {
        AgsadminLogCode code = AgsadminLogCode.UPLOADED_ITEM_MISSING;
        throw new Exception(code.params(new String[] { itemID }).message());
      }
      return f.getAbsolutePath();
    }
    catch (Exception e)
    {
      // Every failure is rewrapped as UPLOADED_ITEM_DIR_NOT_FOUND with fname, including an unknown
      // ID or a missing file. When the failure occurs before the path is built, fname is still
      // empty.
      LogCode code = AgsadminLogCode.UPLOADED_ITEM_DIR_NOT_FOUND.params(new String[] { fname });
      
      this.logger.log(Level.SEVERE, code, e);
      throw new AdminException(code, e);
    }
  }
  
  /**
   * Indexes 0 and 1 drive the name filters, and index 3 names the zip entry.
   */
  private static final String[] kmlStrings;
  
  // Decodes the class's string table with a rotating XOR key.
  static
  {
    String[] decStr = new String[4];
    String[] target = decStr;
    int index = 0;
    String encoded = "";
    int swtch = -1;
    // Each pass through this loop finishes one table entry, and swtch selects its slot and the
    // next step. The initial -1 fills slot 0, then 0 fills slot 1, 1 fills slot 2, and 2 fills
    // slot 3 and publishes the array.
    outer: while (true) {
      int currentSwtch = swtch;
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int pos = 0;
      int end = length;
      char[] buffer = chars;
      int state;
      // A single-character input starts in the XOR state. Any other length starts at the
      // end-of-buffer check below.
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
            // The key depends on pos % 5. For example, positions 0 and 5 both get the first key
            // and position 6 the second.
            switch (pos % 5) {
              case 0:
                key = 36;
                break;
              case 1:
                key = 37;
                break;
              case 2:
                key = 54;
                break;
              case 3:
                key = 75;
                break;
              default:
                key = 100;
                break;
            }
            work[at] = (char) (ch ^ key);
            pos++;
            // Whenever there is a character to process, end is nonzero, so each visit to this
            // state handles exactly one character.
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
          // Once pos reaches end, every character has been XORed and the buffer becomes an
          // interned String.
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
              // The final field is assigned only here, after slot 3 has been filled.
              kmlStrings = decStr;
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
