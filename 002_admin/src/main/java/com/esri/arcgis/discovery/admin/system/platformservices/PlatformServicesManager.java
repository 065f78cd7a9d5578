/*
 * Starts, stops, resets and reports on platform services across a site's server machines. The
 * site-wide methods read the service and its configured state from the ConfigStore, act on the
 * local machine directly, and send the same request to the other server machines through an
 * AdminClient that carries a freshly generated admin token. The methods ending in Local act only
 * on this machine and change no configured state. Start and stop hold the site workflow lock while
 * they record STARTING or STOPPING, act, and then record STARTED or STOPPED. initialize must run
 * first, because every other method reaches the store through the SiteManager it saves.
 */
package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.CertificateManager;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PlatformServicesManager implements ResourceManager
{
  /**
   * Stays null until initialize runs, so calling any other instance method first fails with a
   * NullPointerException.
   */
  SiteManager siteManager = null;
  private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
    PathFinder.getDefaultStatsDir());
  public final static String PARAM_PLATFORM_SERVICES = "";
  public final static String PARAM_PLATFORM_SERVICES_SPARK_WORKERS = "";
  public final static String PARAM_PLATFORM_SERVICES_SPARK_WEBUI_ADDRESS = "";
  /**
   * Static, so it is shared by every instance. initialize fills it from the keystore password, and
   * getServiceHealthLocal folds it into the header it sends with the worker request.
   */
  public static String sparkWebUIPassword = null;
  public static boolean loopBreakFlag = false;
  private static final String[] STRINGS;

  public void initialize(ConfigStore configStore, SiteManager siteManager) throws AdminException
  {
    // Saved before the password lookup, so the manager is usable even if that lookup throws.
    this.siteManager = siteManager;
    // get master keystore password, which will be used to get the spark webUI password.
    PlatformServicesManager.sparkWebUIPassword = CertificateManager.getKeystorePassword();
  }

  public void refresh(ConfigStore configStore) throws AdminException
  {
  }

  public void cleanup() throws AdminException
  {
  }

  public ConfigStore getConfigStore()
  {
    return this.siteManager.getConfigStore();
  }

  public List<PlatformService> getServices() throws AdminException
  {
    return this.siteManager.getConfigStore().getAllPlatformServices();
  }

  public PlatformService getServiceById(String id) throws AdminException
  {
    return this.siteManager.getConfigStore().getPlatformService(id);
  }

  /**
   * Builds a new list by comparing each service's type to the argument with ==, which works here
   * because the types are compared by identity. If no service matches, the list is empty rather
   * than null.
   */
  public List<PlatformService> getServicesByType(PlatformServiceType type) throws AdminException
  {
    boolean b = loopBreakFlag;
    List serviceList = new ArrayList();
    for (Iterator localIterator = getServices().iterator(); localIterator.hasNext(); )
    {
      PlatformService service = (PlatformService) localIterator.next();
      if (service.getType() == type)
      {
        serviceList.add(service);
      }
      if (b) {
        break;
      }
    }

    return serviceList;
  }

  /**
   * Always records the configured state from the store. Only when that state is STARTING or
   * STARTED does it also collect runtime states keyed by machine name: first the local one from
   * service.status(), then one per remote machine. For example, a service configured as STOPPED
   * comes back with a configured state and no runtime entries, and no machine is contacted.
   */
  public PlatformServiceStatus getServiceStatusById(String serviceId) throws AdminException
  {
    boolean b = loopBreakFlag;
    PlatformServiceStatus status = new PlatformServiceStatus();
    try {
      State cstate = this.siteManager.getConfigStore().getPlatformServiceStatus(serviceId);
      try{
          status.setConfiguredState(cstate);
          if ((cstate != State.STARTING) && (cstate != State.STARTED)) {
              return status;
          }

      }catch(Exception ex)
      {
          throw ex;
      }
      PlatformService service = getServiceById(serviceId);

      State state = service.status();
      status.setRtState(AGSIPUtil.getFQLocalHost(), state);

      String adminToken = AdminTokenUtil.generateAdminToken(this.siteManager.getConfigStore());
      ServerMachine[] machines = this.siteManager.getServerMachineManager().getAllServerMachines();
      int count = machines.length;
      for (int i = 0; i < count; i++)
      {
        ServerMachine machine = machines[i];
        try
        {
          // Skips the local machine, which was already recorded above. This comparison is
          // case-sensitive, while resetService and getServiceHealth match names with
          // equalsIgnoreCase.
          if (!AGSIPUtil.getFQLocalHost().equals(machine.getMachineName())) {
            AdminClient adminClient = new AdminClient(machine.getAdminURL(), adminToken);
            State locState = adminClient.getPlatformServiceStatusLocal(service.getId());
            status.setRtState(machine.getMachineName(), locState);
          }
        }
        catch (Exception e)
        {
          // The failure is caught inside the loop, so one unreachable machine is marked UNKNOWN
          // and the others are still queried.
          this.logger.debug(STRINGS[28] + machine.getMachineName());
          status.setRtState(machine.getMachineName(), State.UNKNOWN);
        }

        if (b)
          break;
      }
    }
    catch (Exception e)
    {
      // Any failure outside the per-machine catch, such as the store lookup or token generation,
      // is wrapped in an AdminException.
      this.logger.debug(STRINGS[29] + serviceId);
      throw new AdminException(e);
    }

    return status;
  }

  public State getServiceStatusByIdLocal(String serviceId) throws AdminException
  {
    return getServiceById(serviceId).status();
  }

  /**
   * Returns early, without taking the lock, when the store already says STARTED. Otherwise it
   * takes the lock, records STARTING, starts the service locally and then on each remote machine,
   * and finally records STARTED. Any uncaught failure records STOPPED and is rethrown wrapped in
   * an AdminException.
   */
  public PlatformServiceStatus startService(String serviceId) throws AdminException
  {
    boolean b = loopBreakFlag;
    PlatformServiceStatus status = new PlatformServiceStatus();
    ConfigStore cs = this.siteManager.getConfigStore();
    // The service is looked up before the try block. A failure in this lookup therefore propagates
    // as is, and STOPPED is not written.
    PlatformService service = cs.getPlatformService(serviceId);
    boolean locked = false;
    try
    {
      this.logger.debug(STRINGS[1] + serviceId);

      // This check queries every remote machine when the configured state is STARTING, so it can
      // be slow even though no lock is held yet.
      PlatformServiceStatus pss = getServiceStatusById(serviceId);
      if (pss.getConfiguredState() == State.STARTED) {
        return pss;
      }
      cs.acquireSiteWorkflowLock(SiteManager._maxLockWaitTime);
      // Set only after the lock is actually acquired, so the finally block never releases a lock
      // this call does not hold.
      locked = true;

      cs.putPlatformServiceStatus(service, State.STARTING);
      State state = service.start();
      status.setRtState(AGSIPUtil.getFQLocalHost(), state);

      String adminToken = AdminTokenUtil.generateAdminToken(this.siteManager.getConfigStore());
      ServerMachine[] machines = this.siteManager.getServerMachineManager().getAllServerMachines();
      int count = machines.length;
      for (int i = 0; i < count; i++)
      {
        ServerMachine machine = machines[i];
        try
        {
            try{
          if (!AGSIPUtil.getFQLocalHost().equals(machine.getMachineName())) {
            this.logger.debug(STRINGS[2] + serviceId + STRINGS[7] + machine);

            // Hosts that fail validation are not contacted. They are marked with
            // setSynchronize(true) and get no runtime entry in the returned status.
            if (AGSIPUtil.isValidHost(machine.getMachineName())) {
              AdminClient adminClient = new AdminClient(machine.getAdminURL(), adminToken);
              state = adminClient.startPlatformServiceLocal(service.getId(), false);
              status.setRtState(machine.getMachineName(), state);
            }
            else
            {
              this.logger.debug(STRINGS[0] + machine + STRINGS[3] + STRINGS[4]);

              machine.setSynchronize(true);
            }
          }
            }catch(Exception exx)
            {throw exx;}
        }
        catch (Exception e)
        {
          this.logger.debug(STRINGS[8] + serviceId + STRINGS[5] + machine);
          status.setRtState(machine.getMachineName(), State.UNKNOWN);
        }

        if (b)
          break;
      }
      // STARTED is recorded even when some machines ended up UNKNOWN; those per-machine results
      // show only in the returned status.
      this.siteManager.getConfigStore().putPlatformServiceStatus(service, State.STARTED);
      status.setConfiguredState(State.STARTED);
    }
    catch (Exception e)
    {
      this.siteManager.getConfigStore().putPlatformServiceStatus(service, State.STOPPED);
      this.logger.debug(STRINGS[6] + serviceId);
      this.logger.debug(e);
      throw new AdminException(e);
    }
    finally
    {
      if (locked)
        cs.releaseSiteWorkflowLock();
    }
    return status;
  }

  /**
   * Starts the service on this machine only. It takes no lock and writes no configured state, and
   * it wraps any failure, including a missing service, in an AdminException.
   */
  public State startServiceLocal(String serviceId) throws AdminException
  {
    State localState = null;
    this.siteManager.getConfigStore();
    try
    {
      localState = this.siteManager.getConfigStore().getPlatformService(serviceId).start();
    }
    catch (Exception e)
    {
      this.logger.debug(String.format(STRINGS[27], new Object[] { serviceId, AGSIPUtil.getFQLocalHost() }));
      this.logger.debug(e);
      throw new AdminException(e);
    }
    return localState;
  }

  /**
   * Does nothing when the service is missing or its provider does not match the expected provider
   * name. Otherwise it stops the service site-wide, removes the local ZooKeeper base configuration
   * directory, asks each remote machine to reset, and starts the service again.
   */
  public void resetService(String serviceId) throws Exception
  {
      boolean b= loopBreakFlag;
    try
    {
      PlatformService platformService = this.siteManager.getConfigStore().getPlatformService(serviceId);

      if (platformService == null) {
        return;
      }
      if (!platformService.getProvider().equalsIgnoreCase(STRINGS[30])) {
        return;
      }
      stopService(serviceId);
      SiteManager sm = SiteManager.getInstance();
      ServerMachine[] machines = sm.getServerMachineManager().getAllServerMachines();

      String adminToken = AdminTokenUtil.generateAdminToken(sm.getConfigStore());
      for (ServerMachine machine : machines)
      {
        if (machine.getMachineName().equalsIgnoreCase(AGSIPUtil.getFQLocalHost())) {
          ZooKeeper.removeZKBaseConfigDir();
        }
        else
        {
          try
          {
            AdminClient adminClient = new AdminClient(machine.getAdminURL(), adminToken);
            adminClient.resetPlatformServiceLocal(serviceId);
          }
          catch (AdminClientException e)
          {
            this.logger.debug(STRINGS[31] + machine);
            this.logger.debug(e);
          }
        }
        if (b)
            break;
      }

      startService(serviceId);
      return;
    }catch (Exception ex)
    {
      this.logger.debug(ex);
      // An exception whose cause is a NullPointerException is reported as
      // PLATFORM_SERVICE_NOT_FOUND, using the service id and local host name. Every other
      // exception is wrapped as is.
      if (!(ex.getCause() instanceof NullPointerException)) {
        throw new AdminException(ex);
      }
      throw new AdminException(AgsadminLogCode.PLATFORM_SERVICE_NOT_FOUND.params(new Object[] {serviceId, AGSIPUtil.getFQLocalHost()}).message());
    }
  }

  /**
   * Returns a JSON object keyed by machine name, holding each machine's local health report. A
   * machine that fails is only logged and gets no key, so a site where every call fails yields an
   * empty object.
   */
  public JSONObject getServiceHealth(String serviceId) throws Exception
  {
      boolean b= loopBreakFlag;
    SiteManager sm = SiteManager.getInstance();
    ServerMachine[] machines = sm.getServerMachineManager().getAllServerMachines();

    String adminToken = AdminTokenUtil.generateAdminToken(sm.getConfigStore());
    JSONObject rtData = new JSONObject();
    for (ServerMachine machine : machines)
    {
      if (machine.getMachineName().equalsIgnoreCase(AGSIPUtil.getFQLocalHost())) {
        try
        {
          rtData.put(machine.getMachineName(), getServiceHealthLocal(serviceId));
        }
        catch (Exception je)
        {
          this.logger.debug(je);
        }
      }
      else
      {
        try
        {
          AdminClient ac = new AdminClient(machine.getAdminURL(), adminToken);
          rtData.put(machine.getMachineName(), ac.getPlatformServiceHealthLocal(serviceId));
        }
        catch (Exception je)
        {
          this.logger.debug(je);
        }
      }
      if (b)
          break;
    }

    return rtData;
  }

  /**
   * Only a service whose provider matches the expected name gets a real report. Any other
   * provider, a missing service, or a failed HTTP request yields an empty JSONObject rather than
   * an exception.
   */
  public JSONObject getServiceHealthLocal(String serviceId) throws AdminException
  {
      boolean b= loopBreakFlag;

    PlatformService platformService = this.siteManager.getConfigStore().getPlatformService(serviceId);
    if ((platformService != null) && (platformService.getProvider().equalsIgnoreCase(STRINGS[18])))
    {
      try
      {
        // The request always goes to this machine's fully qualified host name on port 8480, so it
        // reports only the local workers.
        String url = STRINGS[26] + AGSIPUtil.getFQLocalHost() + "" + 8480 + STRINGS[25];
        HashMap headers = new HashMap();
        headers.put(STRINGS[20],
          STRINGS[23] + StringUtil.encodeBase64(STRINGS[22] + sparkWebUIPassword));
        // The header value is the Base64 encoding of a fixed prefix followed by
        // sparkWebUIPassword. If initialize has not run, that password is still null.
        JSONObject workers = HttpUtil.getFromURL(url, new ArrayList(), headers);
        JSONArray jsonArray = null;
        try
        {
          jsonArray = workers.getJSONArray(STRINGS[21]);
          for (int j = 0; j < jsonArray.length(); j++)
          {
            JSONObject worker = jsonArray.getJSONObject(j);
            // The key tested and the key removed are different entries, so an entry is changed
            // only when the tested key is present.
            if (worker.has(STRINGS[19]))
            {
              worker.remove(STRINGS[24]);
            }

            if (b)
                break;
          }

        }
        catch (JSONException e)
        {
          this.logger.debug(e);
        }
        return workers;
      }
      catch (Exception e)
      {
        this.logger.debug(e);
      }
    }
    return new JSONObject();
  }

  /**
   * Unlike startService, it does not skip an already stopped service. It always takes the lock,
   * records STOPPING, stops locally and then remotely, and records STOPPED.
   */
  public PlatformServiceStatus stopService(String serviceId) throws AdminException
  {
      boolean b = loopBreakFlag;
    PlatformServiceStatus status = new PlatformServiceStatus();
    ConfigStore cs = this.siteManager.getConfigStore();
    PlatformService service = this.siteManager.getConfigStore().getPlatformService(serviceId);
    boolean locked = false;
    try
    {
      this.logger.debug(STRINGS[11] + serviceId);

      cs.acquireSiteWorkflowLock(SiteManager._maxLockWaitTime);
      locked = true;

      this.siteManager.getConfigStore().putPlatformServiceStatus(service, State.STOPPING);
      State state = service.stop();
      status.setRtState(AGSIPUtil.getFQLocalHost(), state);

      String adminToken = AdminTokenUtil.generateAdminToken(this.siteManager.getConfigStore());
      ServerMachine[] machines = this.siteManager.getServerMachineManager().getAllServerMachines();
      int count = machines.length;
      for (int i = 0; i < count; i++)
      {
        ServerMachine machine = machines[i];
        try
        {
            try
            {
          if (!AGSIPUtil.getFQLocalHost().equals(machine.getMachineName())) {
            // As in startService, an invalid host is flagged with setSynchronize(true) instead of
            // being contacted.
            if (AGSIPUtil.isValidHost(machine.getMachineName())) {
              AdminClient adminClient = new AdminClient(machine.getAdminURL(), adminToken);
              state = adminClient.stopPlatformServiceLocal(service.getId());
              status.setRtState(machine.getMachineName(), state);
            }
            else
            {
              this.logger.debug(STRINGS[13] + machine + STRINGS[12] + STRINGS[14]);

              machine.setSynchronize(true);
            }
          }}catch(Exception ex)
            {
                throw ex;
            }
        }
        catch (Exception e)
        {
          this.logger.debug(STRINGS[15] + serviceId);
          this.logger.debug(e);
          status.setRtState(machine.getMachineName(), State.UNKNOWN);
        }
        if (b)
            break;
      }
      this.siteManager.getConfigStore().putPlatformServiceStatus(service, State.STOPPED);
      status.setConfiguredState(State.STOPPED);
    }
    catch (Exception e)
    {
      this.logger.debug(STRINGS[16] + serviceId);
      this.logger.debug(e);
      // On failure it stores the local runtime state reported by service.status(), not a fixed
      // state. If the service itself was null, this line throws before the wrapped exception is
      // raised.
      this.siteManager.getConfigStore().putPlatformServiceStatus(service, service.status());
      throw new AdminException(e);
    }
    finally
    {
      if (locked)
        cs.releaseSiteWorkflowLock();
    }
    try{
    if(!SiteManager.G) {
        return status;
    }
    loopBreakFlag=b?false:true;
    return status;
    }catch(Exception ex)
    {
        throw ex;
    }
  }

  /**
   * Stops the service on this machine only, with no lock. Any failure is wrapped, including a
   * missing service, which shows up as a NullPointerException cause.
   */
  public State stopServiceLocal(String serviceId) throws AdminException
  {
    State localState = null;
    this.siteManager.getConfigStore();
    try
    {
      this.logger.debug(getClass().getSimpleName() + STRINGS[10]);
      localState = this.siteManager.getConfigStore().getPlatformService(serviceId).stop();
    }
    catch (Exception e)
    {
      this.logger.debug(String.format(STRINGS[9], new Object[] { serviceId, AGSIPUtil.getFQLocalHost() }));
      this.logger.debug(e);
      throw new AdminException(e);
    }
    return localState;
  }

  /**
   * Stops locally each service whose configured state is STARTED. The store is not updated, so
   * those services stay STARTED there, and the first failure ends the loop.
   */
  public void stopAllServiceLocal() throws AdminException
  {
      boolean b= loopBreakFlag;
    try
    {
      List services = getServices();
      for (Iterator localIterator = services.iterator(); localIterator.hasNext(); )
      {
        PlatformService service = (PlatformService) localIterator.next();
          try{
        if (this.siteManager.getConfigStore().getPlatformServiceStatus(service.getId()) == State.STARTED) {
          stopServiceLocal(service.getId());
        }
          }catch(Exception ex)
          {
              throw ex;
          }
        if (b)
            break;
      }
    }
    catch (Exception e)
    {
      this.logger.debug(String.format(STRINGS[17], new Object[] { AGSIPUtil.getFQLocalHost() }));
      throw new AdminException(e);
    }
  }

  /**
   * The holder class is initialized only on the first getInstance call, and the JVM runs that
   * initialization once even with concurrent callers. The instance still needs initialize before
   * use.
   */
  private static class InstanceHolder
  {
    private static final PlatformServicesManager instance = new PlatformServicesManager();
  }

  public static PlatformServicesManager getInstance()
  {
    return InstanceHolder.instance;
  }

  // Decodes the obfuscated string table: each character is XORed with a key repeating every 5 characters.
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      // The key cycles with the character index: for example, index 7 gives 7 % 5 = 2, so that
      // character is XORed with 29.
      switch (i % 5)
      {
        case 0:
          key = 63;
          break;
        case 1:
          key = 39;
          break;
        case 2:
          key = 29;
          break;
        case 3:
          key = 36;
          break;
        default:
          key = 8;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    // Interning returns the canonical String instance, so equal decoded texts share one object.
    return new String(chars).intern();
  }

  /**
   * Runs when the class is loaded, before the holder can build the instance, so STRINGS is filled
   * before any method indexes it. All 32 indexes used above fall within 0 to 31.
   */
  static
  {
    String[] encoded = new String[] {
      "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", ""
    };
    String[] decoded = new String[32];
    for (int i = 0; i < encoded.length; i++)
    {
      decoded[i] = decode(encoded[i]);
    }
    STRINGS = decoded;
    sparkWebUIPassword = null;
  }
}
