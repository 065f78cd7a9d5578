/*
 * Posts a freshly generated admin token to each server machine's admin endpoint, or to the local
 * machine's only, and logs how the posts went. The target URL is built from the machine's admin
 * URL by two string replacements. Each post is a SoapCacheClearTask, and the tasks run through
 * CallableUtil.execute. A task that fails retries once at the complement URL from HttpUtil. If
 * that retry fails with an IOException, a remote host is marked for synchronization and a
 * node-unreachable warning is logged. Other failures are gathered into one warning; otherwise a
 * debug line reports success.
 */
package com.esri.arcgis.discovery.admin.system.handlers;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class SoapConfigManager
{
  private static final long TIMEOUT_SECONDS = 180L;
  public static final String SERVICES_DIRECTORY_ENABLE_KEY = "";
  /**
   * Six replacement strings set by the static block at the end of the class. clearSoapCache uses
   * entries 0 to 2 and clearSoapCacheLocal uses entries 3 to 5.
   */
  private static final String[] urlRewrites;
  
  /**
   * Sends one POST carrying the admin token plus optional extra parameters. Connection failures
   * are handled inside the task itself.
   */
  private static class SoapCacheClearTask
    implements Callable<Void>
  {
    /**
     * Set once in the static block below, using the same five-key character transform as messages.
     */
    private static final String keyName;
    private String adminToken = null;
    Map<String, String> requestParameters = null;
    String url = null;
    /**
     * Each task gets its own admin logger, built from the default log, etc and stats directories.
     */
    Logger logr = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
    /**
     * Seven strings. Index 6 is the form key for the token, 4 and 5 prefix the debug lines for the
     * two attempts, and 0 to 3 are used by handleConnectionFailure.
     */
    private static final String[] messages;
    
    // Decodes the XOR-encoded string constants
    static
    {
      char[] keyChars = "".toCharArray();
      int keyPos = 0;
      while (keyPos < keyChars.length)
      {
        int key;
        // The key cycles 7, 10, 73, 10, 56 by position modulo 5; for example, position 7 gives 7 %
        // 5 = 2, so key 73.
        switch (keyPos % 5)
        {
        case 0: 
          key = 7;
          break;
        case 1: 
          key = 10;
          break;
        case 2: 
          key = 73;
          break;
        case 3: 
          key = 10;
          break;
        default: 
          key = 56;
        }
        keyChars[keyPos] = ((char)(keyChars[keyPos] ^ key));
        keyPos++;
      }
      keyName = new String(keyChars).intern();
      
      // Each entry is put through the same position-keyed XOR and then interned.
      String[] encoded = { "", "", "", "", "", "", "" };
      String[] decoded = new String[encoded.length];
      for (int index = 0; index < encoded.length; index++)
      {
        char[] chars = encoded[index].toCharArray();
        int pos = 0;
        while (pos < chars.length)
        {
          int key;
          switch (pos % 5)
          {
          case 0: 
            key = 7;
            break;
          case 1: 
            key = 10;
            break;
          case 2: 
            key = 73;
            break;
          case 3: 
            key = 10;
            break;
          default: 
            key = 56;
          }
          chars[pos] = ((char)(chars[pos] ^ key));
          pos++;
        }
        decoded[index] = new String(chars).intern();
      }
      messages = decoded;
    }
    
    /**
     * reqParams may be null; call() then posts only the token.
     */
    public SoapCacheClearTask(String url, Map<String, String> reqParams, String adminToken)
    {
      this.adminToken = adminToken;
      this.requestParameters = reqParams;
      this.url = url;
    }
    
    @Override
    public Void call()
      throws Exception
    {
      // The token goes in first, so a requestParameters entry with the same key replaces it when
      // putAll runs.
      Map<String, String> propMap = new HashMap();
      
      propMap.put(messages[6], this.adminToken);
      if ((this.requestParameters != null) && (this.requestParameters.size() > 0)) {
        propMap.putAll(this.requestParameters);
      }
      try
      {
        // First attempt uses the URL exactly as the caller built it.
        HttpUtil.postPropsToURL(this.url, propMap, null, null);
      }
      catch (Exception e)
      {
        this.logr.debug(messages[4] + this.url + "");
        // Any exception from the first post, not only an IOException, leads to one retry at the
        // complement URL. Only a failure of this retry reaches handleConnectionFailure.
        String urlComplement = HttpUtil.getAdminUrlComplement(this.url);
        try
        {
          this.logr.debug(messages[5] + urlComplement + "");
          HttpUtil.postPropsToURL(urlComplement, propMap, null, null);
        }
        catch (Exception e1)
        {
          handleConnectionFailure(e1, urlComplement);
        }
      }
      return null;
    }
    
    /**
     * Returns normally when the exception chain holds no IOException, so the task still completes
     * without logging anything.
     */
    private void handleConnectionFailure(Exception e, String urlComplement)
      throws Exception
    {
      if (ExceptionUtil.contains(e, IOException.class))
      {
        SiteManager siteMgr = SiteManager.getInstance();
        ServerMachineManager serverMachineMgr = siteMgr.getServerMachineManager();
        String machineHost = HttpUtil.getHost(urlComplement);
        
        // The synchronize flag is set only when the unreachable host differs from the local fully
        // qualified host name. The reason passed is messages[0] followed by the exception message.
        if (!AGSIPUtil.isHostIdentical(machineHost, AGSIPUtil.getFQLocalHost()))
        {
          serverMachineMgr.setSynchronizeFlag(true, machineHost, messages[0] + e.getMessage());
          if (RestConfigManager.controlFlag != 0) {
            this.logr.debug(messages[3] + machineHost + messages[2]);
          }
        }
        else
        {
          this.logr.debug(messages[3] + machineHost + messages[2]);
        }
        this.logr.debug(e);
        this.logr.debug(messages[1] + urlComplement + "");
        // The node-unreachable warning is logged for every IOException failure, whether the host
        // is local or remote.
        this.logr.log(Level.WARNING, AgsadminLogCode.NODE_UNREACHABLE_WARN.params(machineHost), new String[0]);
      }
    }
  }
  
  /**
   * Reaches every machine the ServerMachineManager lists. Exceptions are caught and logged, and
   * none are declared.
   */
  public static void clearSoapCache()
  {
    int flag = RestConfigManager.controlFlag;
    StringBuffer errorMsgsbf = new StringBuffer();
    Logger logr = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
    try
    {
      SiteManager siteMgr = SiteManager.getInstance();
      ServerMachineManager serverMachineMgr = siteMgr.getServerMachineManager();
      ServerMachine[] svrMachineList = serverMachineMgr.getAllServerMachines();
      // With no machines the method returns before any token is generated or anything is logged.
      if (svrMachineList.length <= 0) {
        return;
      }
      // One token is shared by every task in this run.
      String adminToken = AdminTokenUtil.generateAdminToken(serverMachineMgr.getConfigStore());
      List<Callable<Void>> taskList = new ArrayList();
      ServerMachine[] machines = svrMachineList;
      int length = svrMachineList.length;
      for (int i = 0;i < length; i++)
      {
        ServerMachine svrMachine = machines[i];
        // urlRewrites[1] is first replaced by urlRewrites[2]; then each occurrence of
        // urlRewrites[0] becomes the machine name.
        String url = svrMachine.getAdminURL().replace(urlRewrites[1], urlRewrites[2]).replace(urlRewrites[0], svrMachine.getMachineName());
        SoapCacheClearTask task = new SoapCacheClearTask(url, null, adminToken);
        taskList.add(task);
        // When RestConfigManager.controlFlag is nonzero, only the first machine gets a task.
        if (flag != 0) {
          break;
        }
      }
      if (!taskList.isEmpty())
      {
        // Tasks run under a 180-second bound, and each result is inspected through its Future.
        List<Future<Void>> results = CallableUtil.execute(taskList, 180L, TimeUnit.SECONDS);
        for (Future<Void> future : results)
        {
          try
          {
            future.get();
          }
          catch (Exception e)
          {
            try
            {
              // Failures with an IOException in their chain were already logged by the task, so
              // they are left out of the summary. Other messages are added one per line.
              if (!ExceptionUtil.contains(e, IOException.class)) {
                errorMsgsbf.append(e.getLocalizedMessage() + "\n");
              }
            }
            catch (Exception inner)
            {
              throw inner;
            }
          }
          // A nonzero controlFlag stops inspection after the first future.
          if (flag != 0) {
            break;
          }
        }
      }
    }
    catch (Exception e)
    {
      // A failure while listing machines, creating the token or running tasks is logged as a
      // warning. The method then returns without the summary log.
      logr.log(Level.WARNING, AgsadminLogCode.FAILED_TO_REINITIALIZE_SOAP_HANDLER, e);
      return;
    }
    try
    {
      // Collected messages produce one warning; an empty buffer produces a debug success entry.
      if (errorMsgsbf.length() > 0) {
        logr.log(Level.WARNING, AgsadminLogCode.FAILED_TO_REINITIALIZE_SOAP_HANDLER, new String[] { errorMsgsbf.toString() });
      } else {
        logr.log(Level.DEBUG, AgsadminLogCode.SOAP_HANDLER_REINITIALIZED, new String[0]);
      }
    }
    catch (Exception e)
    {
      throw e;
    }
  }
  
  /**
   * Same flow as clearSoapCache, but for the single machine the config store records under the
   * local fully qualified host name.
   */
  public static void clearSoapCacheLocal()
    throws Exception
  {
    int flag = RestConfigManager.controlFlag;
    StringBuffer errorMsgsbf = new StringBuffer();
    Logger logr = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
    try
    {
      SiteManager siteMgr = SiteManager.getInstance();
      ConfigStore configSt = siteMgr.getConfigStore();
      ServerMachine svrMachine = siteMgr.getConfigStore().getServerMachine(AGSIPUtil.getFQLocalHost());
      String adminToken = AdminTokenUtil.generateAdminToken(configSt);
      List<Callable<Void>> taskList = new ArrayList();
      // Uses urlRewrites entries 3 to 5 in the same order: replace 3 with 4, then replace 5 with
      // the machine name.
      String url = svrMachine.getAdminURL().replace(urlRewrites[3], urlRewrites[4]).replace(urlRewrites[5], svrMachine.getMachineName());
      SoapCacheClearTask task = new SoapCacheClearTask(url, null, adminToken);
      taskList.add(task);
      if (!taskList.isEmpty())
      {
        // The same 180-second bound applies to the single task.
        List<Future<Void>> results = CallableUtil.execute(taskList, 180L, TimeUnit.SECONDS);
        for (Future<Void> future : results)
        {
          try
          {
            future.get();
          }
          catch (Exception e)
          {
            try
            {
              // Same filtering as clearSoapCache: failures involving an IOException are not added
              // to the summary.
              if (!ExceptionUtil.contains(e, IOException.class)) {
                errorMsgsbf.append(e.getLocalizedMessage() + "\n");
              }
            }
            catch (Exception inner)
            {
              throw inner;
            }
          }
          if (flag != 0) {
            break;
          }
        }
      }
    }
    catch (Exception e)
    {
      // Setup failures, including a failed lookup of the local machine, are logged and swallowed
      // here.
      logr.log(Level.WARNING, AgsadminLogCode.FAILED_TO_REINITIALIZE_SOAP_HANDLER, e);
      return;
    }
    try
    {
      if (errorMsgsbf.length() > 0) {
        logr.log(Level.WARNING, AgsadminLogCode.FAILED_TO_REINITIALIZE_SOAP_HANDLER, new String[] { errorMsgsbf.toString() });
      } else {
        logr.log(Level.DEBUG, AgsadminLogCode.SOAP_HANDLER_REINITIALIZED, new String[0]);
      }
    }
    catch (Exception e)
    {
      throw e;
    }
  }
  
  // Decodes the XOR-encoded string constants
  static
  {
    // Six strings transformed with the key cycle 111, 10, 28, 89, 114. For example, position 3
    // gives key 89.
    String[] encoded = { "", "", "", "", "", "" };
    String[] decoded = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++)
    {
      char[] chars = encoded[index].toCharArray();
      int pos = 0;
      while (pos < chars.length)
      {
        int key;
        switch (pos % 5)
        {
        case 0: 
          key = 111;
          break;
        case 1: 
          key = 10;
          break;
        case 2: 
          key = 28;
          break;
        case 3: 
          key = 89;
          break;
        default: 
          key = 114;
        }
        chars[pos] = ((char)(chars[pos] ^ key));
        pos++;
      }
      decoded[index] = new String(chars).intern();
    }
    urlRewrites = decoded;
  }
}
