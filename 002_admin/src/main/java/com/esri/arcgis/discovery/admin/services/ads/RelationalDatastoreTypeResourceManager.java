package com.esri.arcgis.discovery.admin.services.ads;

import static com.esri.arcgis.discovery.admin.AgsadminLogCode.DATA_ITEM_NOT_FOUND;
import static com.esri.arcgis.discovery.admin.AgsadminLogCode.FAILED_TO_GET_METADATA;
import static com.esri.arcgis.discovery.admin.AgsadminLogCode.FAILED_TO_REGISTER_SOE;
import static com.esri.arcgis.discovery.admin.AgsadminLogCode.FAILED_TO_UPLOAD_ITEM;
import static com.esri.arcgis.discovery.admin.AgsadminLogCode.INVALID_ITEM_TYPE;
import static com.esri.arcgis.discovery.admin.AgsadminLogCode.NODE_UNREACHABLE_WARN;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.admin.dataspace.RelationalDatastoreType;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.security.util.DCUtil;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONTokener;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ZipUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

/**
 * The resource manager used to manage {@link RelationalDatastoreType}, and the extensions associated with it, which are
 * needed to support a specific type of relational database.
 */
public class RelationalDatastoreTypeResourceManager implements ResourceManager {

  public static final String RDT                     = "";
  public static final String CONFIG_FILE_PATH        = "";
  private static ConfigStore configStore             = null;
  private static SiteManager siteManager             = null;
  private static Logger      logger                  = null;
  // Path of the file that lists the supported types
  private String             supportedTypesFile      = null;
  // Maps a supported type name onto its JSON description read from the supported types file
  private HashMap<String, JSONObject> supportedTypes = null;
  // Incremented by registerRelationalDatastoreTypeLocal() while SiteManager.G is set
  public static int registeredCount = 0;

  private static final String[] strings;

  // The strings are stored XOR-masked and unmasked when the class is loaded
  static {
    final String[] encoded = {
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", ""
    };
    final int[] key = {30, 12, 14, 105, 45};
    strings = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      strings[i] = decode(encoded[i], key);
    }
  }

  private static String decode(final String masked, final int[] key) {
    final char[] chars = masked.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      chars[i] = (char) (chars[i] ^ key[i % 5]);
    }
    return new String(chars).intern();
  }

  /*
   * This is the Initialization-on-demand holder idiom which is a lazy-loaded singleton. A static holder class will only
   * be loaded when it is referenced by a static method (getInstance()).
   */
  private static class SingletonHolder {
    private static final RelationalDatastoreTypeResourceManager instance = new RelationalDatastoreTypeResourceManager();
  }

  /**
   * Gets a singleton instance of RelationalDatastoreTypeResourceManager.
   * 
   * @return {@link RelationalDatastoreTypeResourceManager}
   */
  public static RelationalDatastoreTypeResourceManager getInstance() {
    return SingletonHolder.instance;
  }

  private RelationalDatastoreTypeResourceManager() {
    logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder
        .getEtcDir(false), PathFinder.getDefaultStatsDir());
    supportedTypes = new HashMap<>();
    try {
      supportedTypesFile = DCUtil.getArcGISServerHomeDir() + strings[29]
          + File.separator + strings[28];
      loadSupportedTypes();
    } catch (final Exception e) {
      // the supported types stay empty if the file can't be read
    }
  }

  /**
   * Initializes the instance by setting the {@link ConfigStore} and {@link SiteManager}.
   * 
   * @param configStore The instance of {@link ConfigStore} to be used.
   * @param siteManager The instance of {@link SiteManager} to be used.
   */
  @Override
  public void initialize(final ConfigStore configStore,
      final SiteManager siteManager) throws AdminException {
    RelationalDatastoreTypeResourceManager.configStore = configStore;
    RelationalDatastoreTypeResourceManager.siteManager = siteManager;
  }

  @Override
  public void refresh(final ConfigStore configStore) throws AdminException {
    RelationalDatastoreTypeResourceManager.configStore = configStore;
    siteManager = SiteManager.getInstance();
  }

  @Override
  public void cleanup() throws AdminException {
  }

  @Override
  public ConfigStore getConfigStore() {
    return configStore;
  }

  // Support for Relational Datastore type management
  /**
   * Returns an instance of the specified {@link RelationalDatastoreType}.
   * 
   * @param id The relational dataspace ID type.
   * @return An instance of {@link RelationalDatastoreType}.
   * @throws AdminException Thrown if failed to get {@link RelationalDatastoreType} object from
   *     {@link ConfigStore}.
   */
  public RelationalDatastoreType getRegisteredRelationalDatastoreType(
      final String id) throws AdminException {
    return configStore.getRelationalDatastoreType(id);
  }

  /**
   * Returns all instances of registered {@link RelationalDatastoreType}.
   * 
   * @return Instances of {@link RelationalDatastoreType}.
   * @throws AdminException Thrown if failed to get {@link RelationalDatastoreType} objects from {@link ConfigStore}.
   */
  public RelationalDatastoreType[] getRegisteredRelationalDatastoreTypes()
      throws AdminException {
    RelationalDatastoreType[] dtTypes = null;
    try {
      dtTypes = configStore.getAllRelationalDatastoreTypes();
    } catch (final Exception e) {
      logger.log(Level.WARNING, DATA_ITEM_NOT_FOUND, new String[]{
        strings[27]
      });
      throw e;
    }
    return dtTypes;
  }

  /**
   * Returns true if the system has at least one registered RDT. Returns false otherwise.
   * 
   * @return True if system has at least one registered RDT, otherwise false.
   * @throws AdminException Thrown if failed to get {@link RelationalDatastoreType} objects from {@link ConfigStore}.
   */
  public boolean hasRegisteredRelationalDatastoreTypes() throws AdminException {

    final RelationalDatastoreType[] types = getRegisteredRelationalDatastoreTypes();
    return types != null && types.length != 0 ? true : false;
  }

  /**
   * Removes the specified {@link RelationalDatastoreType} from configStore.
   * 
   * @param id The dataspace ID type.
   * @throws AdminException Thrown if failed to remove {@link RelationalDatastoreType} from {@link ConfigStore} object.
   */
  public void removeRelationalDatastoreType(final String id)
      throws AdminException {
    configStore.removeRelationalDatastoreType(id);
  }

  /**
   * Adds the specified {@link RelationalDatastoreType} to {@link ConfigStore}.
   * 
   * @param dtType The type to add.
   * @throws AdminException Thrown if failed to add {@link RelationalDatastoreType} to {@link ConfigStore} object.
   */
  public void putRelationalDatastoreType(final RelationalDatastoreType dtType)
      throws AdminException {
    configStore.putRelationalDatastoreType(dtType);
  }

  /**
   * Adds the archive file(driver(s)) of the specified {@link RelationalDatastoreType} to {@link ConfigStore}.
   * 
   * @param rdt The relational data source type.
   * @param archivePath The path of archive file containing the drivers.
   * @throws AdminException Thrown if failed to add {@link RelationalDatastoreType} archive file to {@link ConfigStore}
   *     object.
   * @throws IOException Thrown if failed to read archive input stream.
   */
  public void putRelationalDatastoreTypeArchive(
      final RelationalDatastoreType rdt,
      final String archivePath) throws AdminException, IOException {
    InputStream is = null;

    is = new FileInputStream(archivePath);
    try {
      configStore.putRelationalDatastoreTypeFile(rdt.getId()
          + strings[0], is);
    } finally {
      if (is != null) {
        is.close();
      }
    }
  }

  /**
   * Removes the archive file(driver(s)) of the specified {@link RelationalDatastoreType} from {@link ConfigStore}.
   * 
   * @param id The data-store ID type.
   * @throws AdminException Thrown if failed to remove {@link RelationalDatastoreType} archive file from
   *     {@link ConfigStore}.
   */
  public void removeRelationalDatastoreTypeArchive(final String id)
      throws AdminException {

    configStore.removeRelationalDatastoreTypeFile(id
        + strings[20]);
  }

  /**
   * Determines if the property is specified against the registered type.
   * 
   * @param rdTypeId Represents the ID of registered type.
   * @param propName The property name.
   * @return True if property found, otherwise false.
   * @throws AdminException If there is any error occurred while getting the registered data source type.
   */
  public boolean hasUserParameter(final String rdTypeId, final String propName)
      throws AdminException {
    final RelationalDatastoreType rdt = getRegisteredRelationalDatastoreType(rdTypeId);
    return rdt == null ? false : rdt
        .getUserDefinedProperty(propName) != null;
  }

  /**
   * Returns list of names of required user define parameter names
   * 
   * @param rdTypeId Represents the ID of registered type.
   * @return List of names of required user define parameter names.
   * @throws AdminException If there is any error occurred while getting registered data source type.
   */
  public List<String> getRequiredUserParametersDefinition(final String rdTypeId)
      throws AdminException {

    final List<String> reqUDP = new ArrayList();
    final RelationalDatastoreType rdt = getRegisteredRelationalDatastoreType(rdTypeId);
    if (rdt != null) {
      final JSONArray udpArr = rdt.getUserDefinedProperties();
      for (int i = 0; i < udpArr.length(); ++i) {
        final JSONObject udp = udpArr.getJSONObject(i);
        if (udp.getBoolean(strings[23])) {
          // If required property, put it in required user passed property
          // list
          reqUDP.add(udp.getString(strings[24]));
        }
      }
    }

    return reqUDP;
  }

  /**
   * Get String format of DialectInfo object of Relational data source type for registered data source type
   * 
   * @param rdTypeId Represents the ID of registered type.
   * @return String format of Dialect info object.
   * @throws AdminException If there is any error occurred while getting the registered data source type
   */
  public String getRegisteredRelationalDatastoreTypeStr(final String rdTypeId)
      throws AdminException {
    final RelationalDatastoreType rdt = getRegisteredRelationalDatastoreType(rdTypeId);
    return rdt != null ? rdt.getDialectInfo().toString() : null;
  }

  /**
   * Gets the public JSON of all registered {@link RelationalDatastoreType}s, wrapped in a JSON object.
   * 
   * @return JSON object holding the array of registered types.
   * @throws AdminException If there is any error occurred while getting the registered data source types.
   */

  public JSONObject getRegisteredRelationalDatastoreTypesJson()
      throws AdminException {

    final RelationalDatastoreType[] rdts = getRegisteredRelationalDatastoreTypes();
    final JSONArray dsJarr = new JSONArray();
    for (final RelationalDatastoreType rdt : rdts) {
      dsJarr.put(rdt.getPublicJson());
    }

    final JSONObject dsJsonObj = new JSONObject().put(strings[1],
        dsJarr);
    return dsJsonObj;
  }

  /**
   * This returns those supported type which are yet to be registered.
   * 
   * @return Array of supported type json which are yet to be registered.
   * @throws AdminException If there is any error occurred while getting the registered data source type.
   */
  public JSONArray getYetRegisteredRelationalDatastoreTypesJson()
      throws AdminException {

    final JSONArray rdTypes = new JSONArray();
    final RelationalDatastoreType[] array_of_rdTypes = getRegisteredRelationalDatastoreTypes();

    // iterate the supported types and get those supported
    // type which are yet to be registered
    for (final Iterator i = supportedTypes.entrySet().iterator(); i
        .hasNext();) {
      final Map.Entry jsonObj_entry = (Map.Entry) i.next();
      boolean found = false;
      for (final RelationalDatastoreType curRDtype : array_of_rdTypes) {
        if (curRDtype.getId().equalsIgnoreCase(
            (String) jsonObj_entry.getKey())) {
          found = true;
          // A supported type json is already a registered one
          break;
        }
      }

      // This is yet to be register
      if (!found) {
        rdTypes.put(jsonObj_entry.getValue());
      }

    }

    return rdTypes;
  }

  /**
   * Returns the json representation of the specified supported relational data source type.
   * 
   * @param rdTypeId Represents the ID of registered type.
   * @return JSON of specified supported relational data source type.
   */
  public JSONObject describeSupportedRelationalDatastoreType(
      final String rdTypeId) {
    return (JSONObject) supportedTypes.get(rdTypeId);
  }

  // Reads the supported types file into supportedTypes
  private void loadSupportedTypes() throws Exception {

    FileInputStream fis = null;

    fis = new FileInputStream(supportedTypesFile);

    final String includesJson = IOUtils.toString(fis);
    try {
      final Object tokener = new JSONTokener(includesJson).nextValue();

      if (tokener instanceof JSONObject) {
        final JSONObject jsonObj = (JSONObject) tokener;
        final JSONArray jsonArr = jsonObj.getJSONArray(strings[3]);

        for (int i = 0; i < jsonArr.length(); i++) {
          final JSONObject json = (JSONObject) jsonArr.get(i);
          final String name = json.getString(strings[2]);
          supportedTypes.put(name, json);
        }
      } else {
        logger.log(Level.SEVERE, INVALID_ITEM_TYPE, new String[]{});
        throw new AdminException(INVALID_ITEM_TYPE);
      }

    } catch (final JSONException e) {
      logger.log(Level.SEVERE, FAILED_TO_UPLOAD_ITEM,
          new String[]{});
      throw new AdminException(FAILED_TO_UPLOAD_ITEM);
    } finally {
      if (fis != null) {
        fis.close();
      }
    }
  }

  /**
   * Gets the JSON representation of the data store type from the uploaded Item.
   * 
   * @return JSONObject(ie. type descriptor JSON)
   * @throws Exception If there is any error occurred while getting the relational data source type information.
   */
  public JSONObject getRelationalDatastoreTypeInfo(final String uploadedItemId)
      throws Exception {
    final Item uploadItem = siteManager.getUploadsManager().getItem(
        uploadedItemId);

    if (uploadItem == null) {
      logger.log(Level.DEBUG, FAILED_TO_UPLOAD_ITEM
          .params(uploadedItemId), new String[]{});
      throw new Exception(strings[13]);
    }

    final JSONObject resultJson = new JSONObject();
    final List<String> libraries = new ArrayList();
    final String itemPath = uploadItem.getPathOnServer();
    final String itemName = uploadItem.getItemName();
    // Determine the extension of the uploaded package
    final int lastIndex = itemName.toLowerCase().lastIndexOf(RDT);
    final String fileExt = itemName.toLowerCase().substring(lastIndex + 1);

    // process only if the uploaded package has the archive extension
    if (!fileExt.equals(strings[18])) {
      logger.log(Level.DEBUG, FAILED_TO_UPLOAD_ITEM
          .params(itemName), new String[]{});
      throw new Exception(strings[10]);
    } else {
      final String extractedDir = strings[19];
      File unzipFileDir = null;
      // extract the item into the folder
      try {
        unzipFileDir = FileUtil.createTempDirectory(strings[17]);
        ZipUtil.unzip(itemPath + File.separator + itemName, unzipFileDir
            .getCanonicalPath());
      } catch (final IOException e) {
        logger.log(Level.DEBUG, FAILED_TO_GET_METADATA
            .params(itemName, e.getMessage()), new String[]{});
        throw e;
      }

      // put the type descriptor in the result
      if (unzipFileDir != null) {
        final File[] listOfFiles = unzipFileDir.listFiles();
        for (final File file : listOfFiles) {
          // ignore directories within zip
          if (!file.isDirectory()) {
            final String fileName = file.getName();
            final int index = fileName.toLowerCase().lastIndexOf(RDT);
            final String ext = fileName.toLowerCase().substring(index + 1);
            // target the descriptor file
            if (ext.equals(strings[9])) {
              final byte[] dtpJSONBytes = Files.readAllBytes(Paths.get(file
                  .getPath()));
              try {
                resultJson.put(strings[15],
                    new JSONObject(new String(dtpJSONBytes, strings[11])));
              } catch (final IOException e) {
                throw e;
              }
            }

            // files with the library extension are collected
            if (ext.equals(strings[14])) {
              libraries.add(file.getName());
            }
          }

        }
      }

    }

    final JSONArray array = new JSONArray();
    for (final String lib : libraries) {
      array.put(lib);
    }

    resultJson.put(strings[12], array);
    resultJson.put(strings[16], uploadItem.getItemID());
    return resultJson;
  }

  /**
   * Asks a remote machine of the site to register the libraries of a type locally. If the machine can't be reached it
   * is flagged for synchronization.
   */
  private class RegisterLibraryTask implements Callable<String> {
    private ServerMachine machine  = null;
    private String        rdtTypeId   = null;
    String                token    = null;

    private static final String[] messageParts;

    static {
      final int[] key = {90, 77, 9, 14, 56};
      messageParts = new String[] {
        decode("", key),
        decode("", key)
      };
    }

    /**
     * Constructs the library registration task
     * 
     * @param rdtTypeId The ID of the type whose libraries are registered.
     * @param serverMachine The machine on which the libraries are registered.
     * @param token The admin token used to communicate with the ArcGIS Server Admin site.
     */
    public RegisterLibraryTask(final String rdtTypeId,
        final ServerMachine serverMachine, final String token) {
      Args.checkForNull(new Object[]{rdtTypeId, serverMachine});
      this.rdtTypeId = rdtTypeId;
      machine = serverMachine;
      this.token = token;
    }

    @Override
    public String call() throws Exception {
      final AdminClient client = new AdminClient(machine.getAdminURL(),
          token);
      try {
        client.registerRelationalDatastoreTypeLocal(rdtTypeId);
      } catch (final AdminClientException e) {
        if (ExceptionUtil.contains(e, IOException.class)) {
          // Machine is down
          siteManager.getServerMachineManager().setSynchronizeFlag(true,
              machine.getMachineName(), messageParts[1] + rdtTypeId
                  + messageParts[0] + e.getMessage());

          logger.log(Level.WARNING, NODE_UNREACHABLE_WARN.params(machine
              .getMachineName()), new String[]{});

        }

        // Rethrow the exception
        throw e;
      }

      return machine.getMachineName();
    }
  }

  /**
   * Asks a remote machine of the site to unregister the libraries of a type locally. If the machine can't be reached it
   * is flagged for synchronization.
   */
  private class UnregisterLibraryTask implements Callable<String> {
    private ServerMachine machine  = null;
    private String        rdtTypeId   = null;
    String                token    = null;

    private static final String[] messageParts;

    static {
      final int[] key = {11, 98, 70, 77, 48};
      messageParts = new String[] {
        decode("", key),
        decode("", key)
      };
    }

    /**
     * Constructs the library unregistration task
     * 
     * @param rdtTypeId The ID of the type whose libraries are unregistered.
     * @param serverMachine The machine on which the libraries are unregistered.
     * @param token The admin token used to communicate with the ArcGIS Server Admin site.
     */
    public UnregisterLibraryTask(final String rdtTypeId,
        final ServerMachine serverMachine, final String token) {
      Args.checkForNull(new Object[]{rdtTypeId, serverMachine});
      this.rdtTypeId = rdtTypeId;
      machine = serverMachine;
      this.token = token;
    }

    @Override
    public String call() throws Exception {
      final AdminClient client = new AdminClient(machine.getAdminURL(),
          token);
      try {
        client.unregisterRelationalDatastoreTypeLocal(rdtTypeId);
      } catch (final AdminClientException e) {
        if (ExceptionUtil.contains(e, IOException.class)) {
          // Machine is down
          siteManager.getServerMachineManager().setSynchronizeFlag(true,
              machine.getMachineName(), messageParts[1] + rdtTypeId
                  + messageParts[0] + e.getMessage());

          logger.log(Level.WARNING, NODE_UNREACHABLE_WARN.params(machine
              .getMachineName()), new String[]{});

        }

        // Rethrow the exception
        throw e;
      }

      return machine.getMachineName();
    }
  }

  /**
   * Creates a default manifest JSON object holding an empty value and an empty array.
   * 
   * @return The default manifest JSON object.
   */
  public JSONObject createDefaultManifest() {

    final JSONObject json = new JSONObject();
    json.put(strings[21], RDT);
    json.put(strings[22], new JSONArray());
    return json;
  }

  /**
   * This registers the data source type by calling {@link AdminClient} to get the data source type libraries and
   * register on all site machine other than local node.
   * 
   * @param typeId Represents the ID of the data source type to be registered.
   * @throws Exception If there is any error occurred while registering the libraries.
   */
  public void registerRelationalDatastoreTypeLibraries(final String typeId)
      throws Exception {

    // Try to register the libraries on the local machine
    try {
      registerRelationalDatastoreTypeLocal(typeId);
    } catch (final Exception e) {
      throw e;
    }

    // get all the machines in this server site from the ServerMachineManager
    final ServerMachine[] machines = siteManager.getServerMachineManager()
        .getAllServerMachines();

    // Create and fetch the admin token
    String token = null;
    try {
      token = AdminTokenUtil.generateAdminToken(configStore);
    } catch (final Exception e) {
      throw e;
    }

    final List<RegisterLibraryTask> tasks = new ArrayList();
    for (final ServerMachine machine : machines) {
      try {
        if (!IPUtil.isLocalHost(machine.getMachineName())) {
          tasks.add(new RegisterLibraryTask(typeId, machine, token));
        }
      } catch (final Exception e) {
        throw e;
      }
    }

    // Execute the tasks
    if (tasks.size() > 0) {
      final List<? extends Future<String>> futures = CallableUtil.execute(
          tasks, 1, TimeUnit.MINUTES);
      for (final Future<String> future : futures) {
        try {
          future.get();
        } catch (final ExecutionException e) {
          // Check if root cause is due to IOException. In that case
          // it is a 'Node Excluded' case
          if (ExceptionUtil.contains(e, IOException.class)) {
            // Node Excluded.
          } else {
            throw new AdminException(AgsadminLogCode.SO_EXT_REG_FAILED
                .message(), e);
          }
        }
      }
    }
  }

  /**
   * This unregisters the data source type by calling {@link AdminClient} to get the data source type libraries and
   * unregister on all site machine other than local node.
   * 
   * @param typeId Represents the ID of the data source type to be unregistered.
   * @throws Exception If there is any error occurred while unregistering the libraries.
   */
  public void unregisterRelationalDatastoreTypeLibraries(final String typeId)
      throws Exception {
    // Try to unregister the libraries on the local machine.
    try {
      unregisterRelationalDatastoreTypeLocal(typeId);
    } catch (final Exception e) {
      throw e;
    }

    // get all the machines in this server site from the ServerMachineManager
    final ServerMachine[] machines = siteManager.getServerMachineManager()
        .getAllServerMachines();

    // Create and fetch the admin token
    String token = null;
    try {
      token = AdminTokenUtil.generateAdminToken(configStore);
    } catch (final Exception e) {
      throw e;
    }

    final List<UnregisterLibraryTask> tasks = new ArrayList();
    for (final ServerMachine machine : machines) {
      try {
        if (!IPUtil.isLocalHost(machine.getMachineName())) {
          tasks.add(new UnregisterLibraryTask(typeId, machine, token));
        }
      } catch (final Exception e) {
        throw e;
      }
    }

    // Execute the tasks
    if (tasks.size() > 0) {
      final List<? extends Future<String>> futures = CallableUtil.execute(
          tasks, 1, TimeUnit.MINUTES);
      for (final Future<String> future : futures) {
        try {
          future.get();
        } catch (final ExecutionException e) {
          // If root cause of failure is IOException then it is because
          // machine is excluded
          if (ExceptionUtil.contains(e, IOException.class)) {
            // Excluded Node
          } else {
            throw new AdminException(AgsadminLogCode.SO_EXT_REG_FAILED
                .message(), e);
          }
        }
      }
    }
  }

  /**
   * This registers the data source type on this machine by extracting its archive from the config store and copying
   * its libraries into the relational types directory.
   * 
   * @param rdTypeId Represents the ID of the data source type to be registered.
   * @throws Exception If there is any error occurred while extracting or copying the libraries.
   */
  public void registerRelationalDatastoreTypeLocal(final String rdTypeId)
      throws Exception {

    InputStream is = null;
    FileOutputStream fos = null;
    final String dir = strings[8];
    File driverDir = null;

    try {
      // create a unique temp directory for the archive
      driverDir = FileUtil.createTempDirectory(strings[5]);
      // name of the archive in the config store
      final String zipFile = rdTypeId
          + strings[6];

      // get InputStream for ZIP file
      is = configStore.getRelationalDatastoreTypeFile(zipFile);
      checkInsideDir(driverDir.getPath(), driverDir + File.separator + rdTypeId);
      fos = new FileOutputStream(driverDir + File.separator + rdTypeId);


      if (is != null && fos != null) {
        //copy stream's data to new directory
        FileUtil.copy(is, fos);
        //unzip ZIP file
        ZipUtil.unzip(driverDir + File.separator + rdTypeId, driverDir
            .getAbsolutePath());
      } else {
        logger.log(Level.DEBUG, FAILED_TO_GET_METADATA.params(rdTypeId,
            strings[4]), new String[]{});
        return;
      }
    } catch (final IOException e) {
      logger.log(Level.DEBUG, FAILED_TO_GET_METADATA.params(rdTypeId, e
          .getMessage()), new String[]{});
      throw e;
    } finally {
      if (is != null) {
        is.close();
      }
      if (fos != null) {
        fos.close();
      }
    }
    if (driverDir != null) {
      final File[] listOfFiles = driverDir.listFiles();

      for (final File driverJar : listOfFiles) {
        if (!driverJar.isDirectory()) {
          // files with the library extension are copied into the relational types directory
          final String fileName = driverJar.getName();
          final int index = fileName.toLowerCase().lastIndexOf(RDT);
          final String ext = fileName.toLowerCase().substring(index + 1);
          if (ext.equals(strings[7])) {
            {
              try {
                final String targetPath = PathFinder
                    .getRelationalTypesDir(true)
                    + File.separator
                    + rdTypeId
                    + RDT + driverJar.getName();
                checkInsideDir(String.valueOf(PathFinder
                    .getRelationalTypesDir(true)), targetPath);
                final InputStream in = new FileInputStream(driverJar
                    .getPath());
                Files.copy(in, Paths.get(targetPath),
                    StandardCopyOption.REPLACE_EXISTING);
                in.close();
              } catch (final Exception e) {
                logger.log(Level.DEBUG, FAILED_TO_GET_METADATA.params(
                    fileName, e.getMessage()), new String[]{});
                throw e;
              }

            }
          }
        }
      }
    }

    if (SiteManager.G) {
      registeredCount++;
    }
  }

  /**
   * This unregisters the data source type on this machine by appending the full paths of its libraries to the
   * unregistered drivers file.
   * 
   * @param rdTypeId Represents the ID of the data source type to be unregistered.
   * @throws Exception If there is any error occurred while writing the unregistered libraries.
   */
  public void unregisterRelationalDatastoreTypeLocal(final String rdTypeId)
      throws Exception {

    final RelationalDatastoreType rdt = configStore
        .getRelationalDatastoreType(rdTypeId);
    final ArrayList<String> driverList = new ArrayList();
    final JSONArray driverArr = rdt.getLibraryFileNames();

    for (int k = 0; k < driverArr.length(); k++) {
      final String driverName = (String) driverArr.get(k);
      driverList.add(getFullLibraryName(rdTypeId, driverName)); // drivers
                                                                // entry
    }

    try {
      if (!driverList.isEmpty()) {
        appendUnregisteredLibraries(driverList);
      }
    } catch (final Exception e) {
      throw e;
    }
  }

  /**
   * This registers the specified relational data source type in the system, given its uploaded item id. Nothing is
   * done if the uploaded item doesn't exist.
   * 
   * @param newType The {@link RelationalDatastoreType} to be registered.
   * @param uploadedItemId Represents the Id referring to an existing uploaded item.
   * @throws Exception If there is any error occurred while registering the type.
   */

  public void registerRelationalDatastoreType(
      final RelationalDatastoreType newType, final String uploadedItemId)
      throws Exception {
    final Item item = siteManager.getUploadsManager().getItem(uploadedItemId);
    try {
      // Save the file into the server storage
      if (item != null) {
        final String path = item.getPathOnServer() + File.separator
            + item.getItemName();

        putRelationalDatastoreTypeArchive(newType, path);
        registerRelationalDatastoreTypeLibraries(newType.getId());
        putRelationalDatastoreType(newType);
      }
    } catch (final Exception e) {
      throw e;
    }
  }

  /**
   * This unregisters the specified {@link RelationalDatastoreType} and removes it and its archive from the config
   * store.
   * 
   * @param rdtId Represents the Ids referring to an existing {@link RelationalDatastoreType}.
   */

  public void unregisterRelationalDatastoreType(final String rdtId)
      throws Exception {

    unregisterRelationalDatastoreTypeLibraries(rdtId);
    removeRelationalDatastoreType(rdtId);
    removeRelationalDatastoreTypeArchive(rdtId);
  }

  /**
   * This registers the libraries of all registered RDTs whose archive exists in the config store.
   */
  public void registerRelationalDatastoreTypes() throws Exception {

    final RelationalDatastoreType[] rdTypes = configStore.getAllRelationalDatastoreTypes();
    for (final RelationalDatastoreType rdt : rdTypes) {
      try {
        final InputStream is = configStore
            .getRelationalDatastoreTypeFile(rdt.getId()
                + strings[26]);
        if (is != null) {
          is.close();
          registerRelationalDatastoreTypeLibraries(rdt.getId());
        }
      } catch (final Exception e) {
        logger.log(Level.SEVERE, FAILED_TO_REGISTER_SOE, new String[]{
          rdt.getId()
        });
        throw new AdminException(e.getLocalizedMessage());
      }
    }
  }

  /**
   * This unregisters the libraries of all registered RDTs whose archive exists in the config store.
   */
  public void unregisterRelationalDatastoreTypes() throws Exception {
    final RelationalDatastoreType[] rdTypes = configStore.getAllRelationalDatastoreTypes();

    // For each of these, check if Zip file exists in ConfigStore
    for (final RelationalDatastoreType rdt : rdTypes) {
      try {
        final InputStream is = configStore
            .getRelationalDatastoreTypeFile(rdt.getId()
                + strings[25]);

        // If zip file exists, unregister the libraries
        if (is != null) {
          is.close();
          unregisterRelationalDatastoreTypeLibraries(rdt.getId());
        }
      } catch (final Exception e) {
        logger.log(Level.SEVERE, FAILED_TO_REGISTER_SOE, new String[]{
          rdt.getId()
        });
        throw new AdminException(e.getLocalizedMessage());
      }
    }
  }

  public static String getFullLibraryName(final String rdtName,
      final String libName) {

    final String newName = PathFinder.getRelationalTypesDir(true)
        + File.separator + rdtName + RDT + libName;
    return newName;
  }

  private static void checkInsideDir(final String baseDir, final String path)
      throws IOException {
    final String base = new File(baseDir).getCanonicalPath();
    final String target = new File(path).getCanonicalPath();
    if (!target.startsWith(base.endsWith(File.separator) ? base : base
        + File.separator)) {
      throw new IOException("Path " + path + " is outside of " + baseDir);
    }
  }

  private void appendUnregisteredLibraries(final ArrayList<String> libsPaths)
      throws Exception {

    BufferedWriter writer = null;
    FileWriter fw = null;
    // 1. create writer appending to the unregistered libraries file.
    try {
      fw = new FileWriter(PathFinder.getUnregisteredDriverFileName(), true);
      writer = new BufferedWriter(fw);
      for (final String libraryPath : libsPaths) {
        writer.write(libraryPath + "\n");
      }
    } catch (final IOException e) {
      logger.log(Level.SEVERE, FAILED_TO_REGISTER_SOE, new String[]{
        libsPaths.toString()
      });
      throw new AdminException(e.getLocalizedMessage());
    } finally {
      if (writer != null) {
        writer.close();
      }
    }

  }
}
