/*
 * Recreates, in the current site, the folders and services exported to a deploy directory, then
 * imports the metric definitions found there. deploy drives the flow: it finds any existing
 * geometry-type service, reads folders through readFolders and services through loadServices,
 * merges with or replaces matching existing services, creates or starts each one, and stores item
 * info built by buildItemInfo. loadServices runs each services file through expandPathVariables,
 * which puts the site's output, jobs, index and cache paths into the XML text before it is parsed.
 * A resource bundle loaded by the constructor through ResourceControl supplies optional localized
 * descriptions and item info, and those lookups are skipped when it is null. File names, XPath
 * steps, bundle keys and messages are taken by index from the strings table filled once at class
 * load.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.metric.Metric;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.XMLSerializer;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.arcgis.discovery.util.XMLUtil;
import com.esri.arcgis.discovery.util.XPathQueryBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Each instance is bound to one deploy directory, but the bundle it loads goes into a static
 * field, so the most recently constructed instance decides which bundle every instance uses.
 */
public class AutoDeployer
{
  public static final String FOLDERS_FILE = "";

  public static final String SERVICES_FILE_PREFIX = "";
  public static final String SERVICES_FILE_SUFFIX = "";
  public static final String METRICS_DIR = "";
  public static final String AGSSERVER = "";
  public static final String OUTPUT_DIR = "";
  public static final String VIRTUAL_OUTPUT_DIR = "";
  public static final String JOBS_DIR = "";
  public static final String VIRTUAL_JOBS_DIR = "";
  public static final String INDEX_DIR = "";
  public static final String CACHE_DIR = "";
  public static final String VIRTUAL_CACHE_DIR = "";
  public static final String SUBS_PROP_PREFIX = "";
  public static final String SUBS_PROP_SUFFIX = "";

  /**
   * Root against which the folders file, the services files, the thumbnails, the metrics directory
   * and the properties files are all resolved.
   */
  private String autoDeployDir = null;
  
  /**
   * Takes the debug output of exceptions that the bundle, description and item info lookups catch
   * and swallow.
   */
  private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
                                                       PathFinder.getEtcDir(false),
                                                       PathFinder.getDefaultStatsDir());

  /**
   * A null directory is rejected by Args.checkForNull before any state is set, so a constructed
   * instance always has a deploy directory.
   */
  public AutoDeployer(String autoDeployDir)
  {
    Args.checkForNull(new Object[] { autoDeployDir });
    this.autoDeployDir = autoDeployDir;
    // Load the resource bundle
    resourceBundle = getResourceBundle(autoDeployDir + File.separator + strings[6]);
  }

  /**
   * Returns the fully qualified names of the services handled, in the order they were processed.
   * Any failure, including one from a single service, stops the whole run and is logged and
   * rethrown as an AdminException, so services deployed earlier in the loop stay in place.
   */
  public List<FQServiceName> deploy(String clusterName) throws AdminException
  {
    // Declared outside the try so that the finally block can still close a thumbnail stream left
    // open by an exception thrown between opening and closing it.
    InputStream inStream = null;
    try 
    {
      // Remember the existing GeometryServer service, if any, so that
      // the one being deployed is merged with it.
      String foundFolderName = null;
      String foundServiceName = null;
      Service foundServiceObj = null;
      
      AdminOperationContext lContext;
      lContext = AdminOperationContextManager.getContext();

      // Without a current operation context the option is not set and deployment goes on.
      if (lContext != null)
        lContext.setOption(strings[17], strings[15]);
      
      // Save any existing Geometry services
      ConfigStore configStore = SiteManager.getInstance().getConfigStore();
      // Every folder is scanned and each match overwrites the previous one, so if several geometry
      // services exist the last one found is the one that incoming geometry services merge with.
      Folder[] existingFolders = configStore.getAllFolders();
      for (Folder existingFolder :  existingFolders)
      {
        Service[] existingServices = configStore.getAllServices(existingFolder.getName());
        // for each service in this folder.
        for (Service exisingService : existingServices)
        {
          // The match is on type only, whatever the service's name.
          if (exisingService.getType().equals(GISServiceTypes.GeometryServer.toString()))
          {
            foundFolderName = existingFolder.getName();
            foundServiceName = exisingService.getName();
            foundServiceObj = exisingService;
          }
        }
      } // for folder
      
      List<FQServiceName> deployedServiceNames = new ArrayList<FQServiceName>();
      
      // 3. Create the tree of folders and services
      //    from the exported directory.
      ServiceManager serviceManager = SiteManager.getInstance().getServiceManager();
      // Copied into an ArrayList because the list from Arrays.asList has a fixed size and the add
      // below would throw UnsupportedOperationException.
      List<Folder> autoDeployFolders = new ArrayList<Folder>(Arrays.asList(readFolders()));
      // Explicitely add root folder
      autoDeployFolders.add(serviceManager.getFolder(""));
      // The root folder is added last, so its services are deployed after those of the folders
      // from the folders file.
      for (Folder folder : autoDeployFolders)
      {
        // 3.1 Create the folder location in the site. 
        // If alreadt exists, ignore.
        String folderName = folder.getName();
        // Check if the folder already exists
        Folder existingFolder=serviceManager.getFolder(folderName);
        // Only missing folders are created; a folder that already exists keeps its current
        // settings, including its description.
        if (existingFolder==null)
        {
          serviceManager.createFolder(folder);
        }                
        // 3.2 open services definition file
        Map<String, Service> autoDeployServices = loadServices(folder.getName());        
        // loadServices returns a LinkedHashMap keyed by service name, so services are handled in
        // file order; if a name appears twice, the later definition replaces the earlier one but
        // keeps its position.
        for (Service service : autoDeployServices.values())
        {
          // when publishing geometry service, merge it with the one existed before
          Service existingService = null;
          String serviceName = service.getName();
          String serviceType = service.getType();
          String folderFqdn = folder.getName();
          
          // An incoming geometry service is redirected to the folder and name of the existing one,
          // so the site keeps a single geometry service. With none found, existingService stays
          // null and the incoming one is created under its own name.
          if (serviceType.equals(GISServiceTypes.GeometryServer.toString()))
          {
            // If the service is Geometry, merge with existing one
            if (foundServiceObj != null)
            {
              // If there are existing Geometry service,
              // use its definition 
              folderFqdn = foundFolderName;
              serviceName = foundServiceName;
              existingService = foundServiceObj;
            }
          }
          else
          {
            // Every other type matches an existing service only by the same folder, name and type.
            existingService = serviceManager.getService(folderFqdn, serviceName, serviceType);
          }
          
          if (existingService != null)
          {
            // take itemInfo settings from existing service
            // re-retrieve itemInfo parameters from existing service object
            Map<String,Object> autoDeployServiceItemInfoMap = 
                      ServiceItemInfo.toMap(com.esri.arcgis.discovery.admin.SiteManager.getInstance()
                                                                                       .getServiceManager()
                                                                                       .getServiceItemInfo(folderFqdn, serviceName,
                                                                                                     service.getType()));
            existingService.setItemInfoDescription((String)autoDeployServiceItemInfoMap.get(strings[13]));
            existingService.setItemInfoSummary((String)autoDeployServiceItemInfoMap.get(strings[14]));
            existingService.setItemInfoTags(Arrays.asList(((String)autoDeployServiceItemInfoMap.get(strings[12])).split("")));
            existingService.setItemInfoAccessInformation((String)autoDeployServiceItemInfoMap.get(strings[20]));
            existingService.setItemInfoThumbnailFile((String)autoDeployServiceItemInfoMap.get(strings[16]));
            
            service.mergeServiceProperties(existingService);
            // Make sure the cluster is set appropriately.
            service.setClusterName(existingService.getClusterName());
            // Existing services of the type named by strings[22] are edited in place. Any other
            // existing match is deleted here and then created again further down from the merged
            // definition.
            if (service.getType().equalsIgnoreCase(strings[22]))
            {
              // update service in place
              service.setClusterName(resolveClusterName(service.getClusterName(), clusterName));
              serviceManager.editService(folderFqdn, service);
            }
            else
            {
              // Delete the service by name.
              List<FQServiceName> serviceNames = new ArrayList<FQServiceName>();
              FQServiceName fqServiceName = new FQServiceName(folderFqdn, serviceName, serviceType);
              serviceNames.add(fqServiceName);
              // Deletion goes through a one-element list because deleteServicesEx takes a batch of
              // names.
              serviceManager.deleteServicesEx(serviceNames, false);
              
            }
          }
          // This runs for every service. For services edited in place it is the second call, and
          // it gives the same result unless the cluster set has changed in between.
          service.setClusterName(resolveClusterName(service.getClusterName(),clusterName));
          
          // copy instance settings from the base service to its managed services
          if (service.isManagedServiceAvailable())
          {
            JSONArray managedServiceNames = service.getManagedServices();
            int managedServiceNamesCount = managedServiceNames.length();
            for (int i=0; i < managedServiceNamesCount; i++)
            {
              String maname = managedServiceNames.getString(i);
              // Names listed as managed but not in this folder's map are skipped without error.
              Service manageService = autoDeployServices.containsKey(maname) ? autoDeployServices.get(maname) : null;
              if (manageService != null)
              {
                // copy properties from the base service to managable
                manageService.setMaxInstancesPerNode(service.getMaxInstancesPerNode());  
                manageService.setMinInstancesPerNode(service.getMinInstancesPerNode());
                manageService.setMaxWaitTime(service.getMaxWaitTime());
                manageService.setMaxIdleTime(service.getMaxIdleTime());
                manageService.setMaxUsageTime(service.getMaxUsageTime());
              }
            }
          }
          
          try
          {
            // The service is started only when its configured state is STARTED; any other state
            // creates it stopped.
            boolean startService = service.getConfiguredState() == State.STARTED;
            // For the type named by strings[21], an existing match is not created again. It is
            // only started by name, and only if it is configured as started.
            if (service.getType().equalsIgnoreCase(strings[21]))
            {
              if (existingService == null)
              {
                serviceManager.createService(folderFqdn, service, startService);
              }
              else
              {
                if (startService)
                {
                  List<FQServiceName> startNames = new ArrayList<FQServiceName>();
                  FQServiceName startName = new FQServiceName(folderFqdn, serviceName, serviceType);
                  startNames.add(startName);
                  serviceManager.startServices(startNames);
                }
              }
            }
            else
              serviceManager.createService(folderFqdn, service, startService);
            // The name is recorded even when the service was only started, so the returned list
            // holds every service processed, not just the new ones.
            deployedServiceNames.add(new FQServiceName(folderFqdn,
                                                       serviceName,
                                                       serviceType));
            
            // New services first try the bundle for item info. Existing services, and new ones
            // with no complete bundle entry, get item info built from their own fields.
            String folderJson = buildItemInfo(folderFqdn, service, existingService);
            if (folderJson != null)
            {
              ServiceItemInfo serviceItemInfo = new ServiceItemInfo(folderJson);
              String itemInfoThumbnailFile = service.getItemInfoThumbnailFile();
              if (itemInfoThumbnailFile != null)
              {
                serviceItemInfo.setThumbnailFilename(itemInfoThumbnailFile);
                // open file stream in item info service structure
                String thumbnailfilepath = autoDeployDir + File.separator + 
                                           strings[18] + File.separator +
                                           service.getName()  + 
                                           "" + 
                                           service.getType() + File.separator +
                                           new File(itemInfoThumbnailFile).getName();
                File thumbnailFile = new File(thumbnailfilepath);
                if (thumbnailFile.exists())
                {
                  inStream = new FileInputStream(thumbnailFile);
                  serviceItemInfo.setThumbnailData(inStream);
                  serviceItemInfo.setThumbnailFilename(thumbnailFile.getName());
                }
              }
              // Update the item information in the content store - item metadata.
              serviceManager.updateServiceItemInfo(folderFqdn, service.getName(), service.getType(), serviceItemInfo);
              // The stream is closed only after updateServiceItemInfo, which must read the data.
              // When no thumbnail file is found, the configured file name is kept and no data is
              // sent.
              if (inStream != null)
                inStream.close();
            }
          } 
          catch (IOException e)
          {
            throw e;
          }
        }
      }

      // Import all metrics
      String metricsDirPath = autoDeployDir + File.separator + strings[19];
      File metricsDir = new File(metricsDirPath);
      if (metricsDir.exists() && metricsDir.isDirectory())
      {
        Metric[] metrics = getAllMetrics(metricsDirPath);
        for ( Metric metric : metrics)
          configStore.putMetric(metric);        
      }

      return deployedServiceNames;
    } catch (Exception e)
    {
      // The original exception is logged at debug level before wrapping. AdminExceptions raised by
      // the calls above are wrapped again as well.
      logger.debug(e);
      throw new AdminException(e);
    }
    finally
    {
      try
      {
        // Errors while closing are ignored so that they cannot hide the returned list or the
        // exception already being thrown.
        if (inStream != null)
          inStream.close();
      }catch (IOException e) { }  
    }  
  }
  
  
  
  /**
   * Lists the files accepted by SuffixFilenameFilter and parses each one as a JSON metric. Empty
   * files and files that fail to parse are skipped silently, and the order follows File.list,
   * which is not specified.
   */
  public Metric[] getAllMetrics(String _metricsStoreDirPath)throws AdminException
  {
    try
    {
    final List<Metric> metrics = new ArrayList<Metric>();
    File folder = new File(_metricsStoreDirPath);
    // File.list returns null when the path is not a directory or cannot be read, and that case
    // gives an empty array.
    String[] metricFiles = folder.list(new SuffixFilenameFilter());
    if (null != metricFiles)
    {
      for (String metricFile : metricFiles)
      {
        String contents = FileUtil.readFileAsString(_metricsStoreDirPath + File.separator + metricFile);
        if (contents != null && !contents.isEmpty())
        {
          try
          {
            // A parse error affects only this file; the remaining files are still read.
            metrics.add(Metric.fromJSONString(contents));
          } catch (Exception e)
          {
          }
        }
      }
    }
    return metrics.toArray(new Metric[0]);
    }
    catch (Exception ex)
    {
      throw new AdminException(ex);
    }
  }
  
  /**
   * Accepts names that end with the decoded suffix. The name is lower-cased first, so the match
   * ignores case only if the suffix itself is lower-case.
   */
  private static class SuffixFilenameFilter implements FilenameFilter
  {
    @Override
    public boolean accept(File dir, String name)
    {
      // toLowerCase without an argument uses the default locale.
      String nameLowercaseCase = name.toLowerCase();
      if (nameLowercaseCase.endsWith(suffix))
        return true;
      return false;
    }
    
    private static final String suffix = decode("", 1, 87, 3, 73, 124);
  }

  /**
   * 
   * @param clusterName 
   * @return a valid ClusterName
   * @throws Exception 
   */
  private String resolveClusterName(String clusterName, String defaultClusterName) throws Exception
  {
    // Checks, in order: the requested cluster, then the default, then the first cluster of the
    // site, and finally returns the default even though it was not found. For example, requested
    // "A" gone and default "B" present gives "B"; neither present with clusters [C, D] gives "C";
    // no clusters at all gives the default unchecked.
    ClusterManager clusterManager = SiteManager.getInstance().getClusterManager();
	  // check to see if the cluster name exist locally
    if(null != clusterManager.getCluster(clusterName))
	  {
			return clusterName;
	  }
	  // check the default cluster
	  if(null != clusterManager.getCluster(defaultClusterName))
	  {
	    return defaultClusterName;
	  }
	  // return the first cluster which already exist under this site
	  Cluster[] clusters = clusterManager.getAllClusters();
	  if(null != clusters && clusters.length > 0)
	  {
	    return clusters[0].getClusterInfo().getClusterName();
	  }
	  return defaultClusterName;
  }
  
  /**
   * Reads the folders file in the deploy directory and turns each matching element into a Folder.
   * A missing file, an unparseable document or a query result that is not a node list all give an
   * empty array, so deploy then processes only the root folder.
   */
  private Folder[] readFolders()throws Exception
  {
    Folder[] folders = new Folder[0];
    String absoluteFoldersPath = autoDeployDir + File.separator + strings[1];
    
    try
    {
    File foldersFile = new File(absoluteFoldersPath);
    
    // With no folders file the method returns before any XML work.
    if( !foldersFile.exists()) 
      return folders;
    
    // Open xml document of the folders store
    Document foldersStoreDoc = XMLUtil.openXMLDocument(absoluteFoldersPath);
    if (foldersStoreDoc == null )
      return folders;

    // The two element steps are searched at any depth, so matching elements count wherever they
    // sit in the document.
    XPathQueryBuilder xPathBuilder = new XPathQueryBuilder(XPathQueryBuilder.XPathQuerySearchType.ANY_DEPTH);
    xPathBuilder.addElement(strings[3]);
    xPathBuilder.addElement(strings[0]);

    String queryString = xPathBuilder.toXPath();
    Object folderResults = XMLUtil.runXPathQuery(queryString, 
                                                 foldersStoreDoc, 
                                                 XPathConstants.NODESET);
    if (folderResults == null ||
        !(folderResults instanceof NodeList))
      return folders;

    NodeList resultsAsNodeList = (NodeList)folderResults;
    // The array is sized to the match count, and the cast below expects every match to be an
    // element, which holds for a query made only of element steps.
    folders = new Folder[resultsAsNodeList.getLength()];
    for (int i = 0; i < resultsAsNodeList.getLength(); i++) 
    {
      Element currentNode = (Element)resultsAsNodeList.item(i);
      folders[i] = XMLSerializer.xmlToFolder(currentNode);
      String folderDescFromResourceBundle = null;
    
      if (resourceBundle != null)
      {
        try
        {
        // ResourceBundle.getString throws MissingResourceException for an absent key. That
        // exception is logged and ignored, so the folder keeps the description from the XML.
        folderDescFromResourceBundle = resourceBundle.getString(strings[4] + 
                                              folders[i].getName() + 
                                              strings[2]);
        }
        catch (Exception ex)
        {
          logger.debug(ex.getLocalizedMessage());
        }
        if (folderDescFromResourceBundle != null)
          folders[i].setDescription(folderDescFromResourceBundle);
      }
    }
    return folders;
    }
    catch (Exception ex)
    {
      throw ex;
    }
  }
  
  /**
   * Builds the services of one folder from its services file, in file order. A missing file or
   * unusable XML gives an empty map, so the folder is created but nothing in it is deployed.
   */
  private Map<String, Service> loadServices(String folderName) throws Exception
  {
    // Open xml document
    String absoluteServicesPath = getServicesFilePath(folderName);
    File servicesFile = new File(absoluteServicesPath);
    
    try
    {
      if ( !servicesFile.exists()) 
      {
        return new LinkedHashMap<String, Service>();
      }

      Document servicesDocument = null;
      // The file is read as text and the placeholders are replaced before parsing, so the
      // substituted paths become part of the XML that is parsed.
      String inputSource = FileUtil.readFileAsString(absoluteServicesPath);
      InputStream inputStream = StreamUtil.convertToStream(expandPathVariables(inputSource));
      servicesDocument = XMLUtil.openXMLDocument(inputStream);
      if (servicesDocument == null)
        return new LinkedHashMap<String, Service>();
      XPathQueryBuilder xPathBuilder = new XPathQueryBuilder(XPathQueryBuilder.XPathQuerySearchType.ANY_DEPTH);

      // Matching elements are again searched at any depth, using two steps from the strings table.
      xPathBuilder.addElement(strings[42]);
      xPathBuilder.addElement(strings[41]);

      String queryString = xPathBuilder.toXPath();
      Object serviceResults = XMLUtil.runXPathQuery(queryString, 
                                                    servicesDocument, 
                                                    XPathConstants.NODESET);
      if (serviceResults == null || !(serviceResults instanceof NodeList))
         return new LinkedHashMap<String, Service>();

      NodeList resultsAsNodeList = (NodeList)serviceResults;
      Map<String, Service> serviceMap = new LinkedHashMap<String, Service>();
      for (int i = 0; i < resultsAsNodeList.getLength(); i++) 
      {
        Service currentService;
        Element currentNode = (Element)resultsAsNodeList.item(i);
        currentService = XMLSerializer.xmlToService(currentNode);
        if (resourceBundle != null)
        {
          // A bundle description replaces the one from the XML only when it is non-empty; a
          // missing key returns null and leaves the XML description.
          String serviceDesc = getDescriptionFromResourceBundle(folderName,
                                                                currentService.getName());
          if (serviceDesc != null && serviceDesc.length() > 0)
            currentService.setDescription(serviceDesc);
        }
        // Keyed by service name so that the managed-service copy in deploy can find related
        // services by name.
        serviceMap.put(currentService.getName(), currentService);
      }
      return serviceMap;
    }
    catch (Exception ex)
    {
      throw ex;
    }
  }
  
  /**
   * Builds the key from a prefix, a folder marker that is left out for a null or empty folder, the
   * service name and a suffix. Root services therefore use a shorter key than services in named
   * folders. Callers must check resourceBundle first, and a missing key gives null.
   */
  private String getDescriptionFromResourceBundle(String folderName,
                                                  String serviceName)
  {
    String folderMarker = "";
    if (folderName != null)
      if (!folderName.equals(""))
        folderMarker = folderName + "";
    try
    {
    // Any exception, including MissingResourceException, is logged and gives null.
    return resourceBundle.getString(strings[23] + 
                                    folderMarker + 
                                    serviceName +
                                    "" +
                                    strings[24]);
    }
    catch (Exception ex)
    {
      logger.debug(ex.getLocalizedMessage());
      return null;
    }
  }
  
  /**
   * Each placeholder is replaced with String.replace, which swaps every literal occurrence without
   * regex. The steps run in the order shown, so if one placeholder occurred inside another, the
   * earlier replacement would consume it.
   */
  private String expandPathVariables(String inputSource) throws Exception
  {
    String keyString = strings[45];
    
    if (inputSource.contains(keyString))
    {
      String arcGISHomeDir = PathFinder.getArcGISHomeDir();
      inputSource = inputSource.replace(keyString,
                                        arcGISHomeDir);
    }
    
    // get virtual and physical path for the output directory
    ServerDirectory outDir = getOutputDirectory();
    
    // Each directory is looked up whether or not its placeholders appear, so a site with no
    // output, jobs, index or cache directory makes every services file fail, even one with no
    // placeholders.
    keyString = strings[44];
    if (inputSource.contains(keyString))
    {
      inputSource = inputSource.replace(keyString,
                                        outDir.getDirectoryPath());
    }
    
    keyString = strings[48];
    if (inputSource.contains(keyString))
    {
      inputSource = inputSource.replace(keyString,
                                        outDir.getVirtualPath());
    }
    
    // get virtual and physical path for the jobs directory
    ServerDirectory jobDir = getJobsDirectory();
    
    keyString = strings[46];
    if (inputSource.contains(keyString))
    {
      inputSource = inputSource.replace(keyString,
                                        jobDir.getDirectoryPath());
    }
    
    keyString = strings[49];
    if (inputSource.contains(keyString))
    {
      inputSource = inputSource.replace(keyString,
                                        jobDir.getVirtualPath());
    }
    
    // get physical path for the index directory
    ServerDirectory indexDir = getIndexDirectory();
    
    keyString = strings[47];
    if (inputSource.contains(keyString))
    {
      inputSource = inputSource.replace(keyString,
                                        indexDir.getDirectoryPath());
    }

    // get physical and virtual path for the cache directory
    ServerDirectory cacheDir = getCacheDirectory();
    
    keyString = strings[50];
    if (inputSource.contains(keyString))
    {
      inputSource = inputSource.replace(keyString,
                                        cacheDir.getDirectoryPath());
    }
    
    keyString = strings[51];
    if (inputSource.contains(keyString))
    {
      inputSource = inputSource.replace(keyString,
                                        cacheDir.getVirtualPath());
    }

    return inputSource;
  }
  
  /**
   * Returns the first cache directory the system manager reports; with none, it throws an
   * Exception with a message from the strings table. The index, output and jobs lookups below
   * follow the same pattern.
   */
  private ServerDirectory getCacheDirectory() throws Exception
  {
    ServerDirectory dirs[] = SiteManager.getInstance().getSystemManager().getAllDirectories(ServerDirectoryType.CACHE);
    if (dirs.length == 0) throw new Exception(strings[11]);
    return dirs[0];
  }
  
  /**
   * Only the physical path of this directory is used by expandPathVariables.
   */
  private ServerDirectory getIndexDirectory() throws Exception
  {
    ServerDirectory[] dirs = SiteManager.getInstance().getSystemManager().getAllDirectories(ServerDirectoryType.INDEX);
    if (dirs.length == 0) throw new Exception(strings[5]);
    return dirs[0];
  }
  
  /**
   * Both the physical and the virtual path of this directory are substituted.
   */
  private ServerDirectory getOutputDirectory() throws Exception
  {
    ServerDirectory dirs[] = SiteManager.getInstance().getSystemManager().getAllDirectories(ServerDirectoryType.OUTPUT);
    if (dirs.length == 0) throw new Exception(strings[8]);
    return dirs[0];
  }
  
  /**
   * Both the physical and the virtual path of this directory are substituted.
   */
  private ServerDirectory getJobsDirectory() throws Exception
  {
    ServerDirectory dirs[] = SiteManager.getInstance().getSystemManager().getAllDirectories(ServerDirectoryType.JOBS);
    if (dirs.length == 0) throw new Exception(strings[43]);
    return dirs[0];
  }
  
  /**
   * The file name is the prefix, an optional part built from the folder name and the suffix, all
   * joined to the deploy directory. A blank folder name gives the root folder's services file.
   */
  private String getServicesFilePath(String folderName) throws Exception
  {
    String folder = isBlank(folderName) ? "" : "" + folderName + "";
    return autoDeployDir + File.separator + strings[9] + folder + strings[10];
  }
  
  /**
   * Treats null and zero-length names as blank.
   */
  private boolean isBlank(String s)
  {
    if(s==null || s.length() == 0 || s.equalsIgnoreCase(""))
      return true;
    else
      return false;
  }
  
  /**
   * Builds item info JSON from the bundle, or returns null when there is no bundle or any lookup
   * throws. Since getString throws on a missing key, all three keys (description, summary and
   * tags) must be present for a non-null result; otherwise buildItemInfo falls back to the
   * service's own fields.
   */
  public String getItemInfoFromResourceBundle(String folderName,
                                              Service service)
  {
    if (resourceBundle == null)
      return null;
    String folderMarker = "";
    if (folderName != null)
      if (!folderName.equals(""))
        folderMarker = folderName + "";

    try
    {
    // Every item info key for this service starts with this common prefix, followed by a
    // field-specific part.
    String propKey = strings[33] + 
                     folderMarker + 
                     service.getName() +
                     "" +
                     strings[40];

    JSONObject itemInfoJSON = new JSONObject();

    // Empty bundle values fall back to the service description, and the summary below falls back
    // to the description too, not to any summary field.
    String descriptionFromBundle = resourceBundle.getString(propKey + strings[39]);
    if (descriptionFromBundle == null || descriptionFromBundle.length() == 0)
      descriptionFromBundle = service.getDescription();
    itemInfoJSON.putOpt(strings[37], descriptionFromBundle);

    String summaryFromBundle = resourceBundle.getString(propKey + strings[31]);
    if (summaryFromBundle == null || summaryFromBundle.length() == 0)
      summaryFromBundle = service.getDescription();
    itemInfoJSON.putOpt(strings[32], summaryFromBundle);

    // When the bundle tags are non-empty they are split into a JSON array and replace the
    // service's own tags.
    String tagsFromBundle = resourceBundle.getString(propKey + strings[38]);
    if (tagsFromBundle != null && tagsFromBundle.length() > 0)
    {
      String[] tagsS = tagsFromBundle.split("");
      if (tagsS != null && tagsS.length > 0)
      {
        JSONArray tagsJA = new JSONArray();
        for (String tag : tagsS)
          tagsJA.put(tag);
        itemInfoJSON.put(strings[34], tagsJA);
      }
    }
    else
    {
      // With empty bundle tags, a name-derived tag comes first, then the service's own tags; when
      // the service has no tags, no tags entry is written.
      List<String> tags = service.getItemInfoTags();
      if (tags != null && tags.size() > 0)
      {
        JSONArray tagsJA = new JSONArray();
        tagsJA.put(service.getName() + strings[36]);
        for (String tag : tags)
          tagsJA.put(tag);
        itemInfoJSON.put(strings[30], tagsJA);
      }
    }

    String itemInfoThumbnail = service.getItemInfoThumbnailFile();
    itemInfoJSON.putOpt(strings[35], itemInfoThumbnail);

    return itemInfoJSON.toString();
    }
    catch (Exception ex)
    {
      logger.debug(ex.getLocalizedMessage());
      return null;
    }
  }
  
  /**
   * Never returns null: either bundle-based JSON for a new service, or JSON built from the service
   * fields.
   */
  private String buildItemInfo(String folderFqdn, Service service, Service existingService)
  {
    // Existing services skip the bundle, so item info just merged from the server is not
    // overwritten by bundle text.
    if (existingService == null)
    {
      // try to get item info from the resource bundle
      String itemInfoS = getItemInfoFromResourceBundle(folderFqdn,
                                                       service);
      if (itemInfoS != null)
        return itemInfoS;
    }
    
    // Empty or null item info description and summary both fall back to the plain service
    // description.
    JSONObject itemInfoJSON = new JSONObject();
    String itemInfoDesc = service.getItemInfoDescription();
    if (itemInfoDesc == null || itemInfoDesc.length() == 0)
        itemInfoDesc = service.getDescription();
    itemInfoJSON.putOpt(strings[28], itemInfoDesc);
    String itemInfoSummary = service.getItemInfoSummary();
    if (itemInfoSummary == null || itemInfoSummary.length() == 0)
        itemInfoSummary = service.getDescription();
    itemInfoJSON.putOpt(strings[29], itemInfoSummary);
    List<String> serviceTags = service.getItemInfoTags();
    JSONArray tagsJA = new JSONArray();
    // A service without tags gets a single tag made from its name plus a fixed suffix; for
    // example, a service named "Roads" gets one tag that begins with "Roads".
    if (serviceTags == null || serviceTags.size() <= 0)
    {
      // no tags on the service: derive one from the service name
      tagsJA.put(service.getName() + strings[27]);
      itemInfoJSON.put(strings[26], tagsJA);
    }
    else
    {
      for (String tag : serviceTags)
        tagsJA.put(tag);
      itemInfoJSON.put(strings[26], tagsJA);
    }
    String itemInfoThumbnail = service.getItemInfoThumbnailFile();
    itemInfoJSON.putOpt(strings[25], itemInfoThumbnail);
    return itemInfoJSON.toString();
  }
  
  
  /**
   * Set by the constructor; null when loading failed, which turns off every bundle-based override.
   */
  private static ResourceBundle resourceBundle = null;
  
      /**
       * Inner, not static, so that it can read autoDeployDir; it loads properties files from the
       * deploy directory instead of the class path. Returning null for a candidate makes
       * ResourceBundle.getBundle move on to the next format or fallback locale.
       */
      public class ResourceControl extends ResourceBundle.Control
      {
        @Override
        public ResourceBundle newBundle(String baseName,
                                        Locale locale,
                                        String format,
                                        ClassLoader loader,
                                        boolean reload) throws IllegalAccessException,
                                                               InstantiationException,
                                                               IOException
        {
          try
          {
          // Only the format in bundleSettings[0] is handled; any other format gets null.
          if(!format.equals(bundleSettings[0]))
          return null;

          final String bundleName = toBundleName(baseName, locale);
          // Only the part of the bundle name after its last dot is kept, so a qualified name such
          // as a.b.c_fr becomes c_fr before the extension is added, and the file is looked for
          // directly in the deploy directory.
          final String resourceName = 
            toResourceName(bundleName.lastIndexOf('.') != -1?
                             bundleName.substring(bundleName.lastIndexOf('.') + 1):
                             bundleName, 
                           bundleSettings[1]);

          ResourceBundle result = null;
          FileInputStream fis = null;
          InputStreamReader isr = null;
          try
          {
            // A name that is not a regular file leaves result null, so getBundle tries the next
            // candidate locale.
            File propertiesFile = new File(autoDeployDir, resourceName);
            if(propertiesFile.isFile())
            {
              fis = new FileInputStream(propertiesFile);
              isr = new InputStreamReader(fis, Charset.forName(bundleSettings[2]));
              // Reading through a Reader with the charset from bundleSettings[2] decodes the file
              // in that charset, not in the ISO-8859-1 default of the InputStream constructor.
              result = new PropertyResourceBundle(isr);
            }
          }
          finally
          {
            try
            {
              isr.close();
              fis.close();
            }
            catch(Exception ex)
            {
              logger.debug(ex.getLocalizedMessage());
            }
          }
          return result;
          }
          catch (Exception ex)
          {
            throw ex;
          }
        }
      }
      
      /**
       * Decoded once at class load. From their use above, index 0 is the handled format, 1 the
       * file extension and 2 the charset name.
       */
      private static final String[] bundleSettings = new String[] {
        decode("", 122, 102, 56, 109, 47),
        decode("", 122, 102, 56, 109, 47),
        decode("", 122, 102, 56, 109, 47) };

  /**
   * Loads the bundle for the default locale through ResourceControl. If no candidate file is
   * found, getBundle throws MissingResourceException, which is logged here and returns null.
   */
  public ResourceBundle getResourceBundle(String resourceLocation)
  {
    try
    {
      // The base name comes from the strings table.
      ResourceBundle rb = ResourceBundle.getBundle(strings[7],
                                                   new ResourceControl());

      return rb;
    }
    catch (Exception ex)
    {
      logger.debug(ex.getLocalizedMessage());
      return null;
    }
  }
  
  /**
   * Filled once by the static initializer below; every index used in the class must be within its
   * fifty-two entries.
   */
  private static final String[] strings;

  static
  {
    // The string table is stored encoded and decoded once at class load.
    String[] encoded = new String[] {
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "" };
    // Every entry is decoded with the same five key values.
    String[] decoded = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++)
      decoded[i] = decode(encoded[i], 14, 76, 80, 30, 76);
    strings = decoded;
  }

  /**
   * Decodes a string by XOR-ing each character with a key that rotates
   * over five values.
   */
  private static String decode(String encoded, int k0, int k1, int k2, int k3, int k4)
  {
    // The character at index i is XORed with the key chosen by i % 5; for example, index 7 uses
    // k2. XOR undoes itself, so applying the same keys twice gives back the input, and the length
    // never changes.
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      // The five cases repeat every five characters.
      switch (i % 5)
      {
        case 0:
          key = k0;
          break;
        case 1:
          key = k1;
          break;
        case 2:
          key = k2;
          break;
        case 3:
          key = k3;
          break;
        default:
          key = k4;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    // The result is interned, so equal decoded strings share one instance.
    return new String(chars).intern();
  }

}
