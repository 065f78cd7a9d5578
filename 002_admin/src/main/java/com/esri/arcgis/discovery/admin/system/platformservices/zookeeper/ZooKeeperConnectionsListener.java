package com.esri.arcgis.discovery.admin.system.platformservices.zookeeper;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.system.platformservices.ZooKeeper;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.google.common.util.concurrent.Uninterruptibles;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.curator.framework.recipes.cache.NodeCacheListener;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.retry.RetryNTimes;
import org.apache.curator.retry.RetryOneTime;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.data.Stat;

public class ZooKeeperConnectionsListener {

  // XOR keys used to decode the encoded message strings
  private static final String MESSAGE_KEY = "B9!c\u007f";

  private static final String CONNECTION_KEY = "\u000b\u0018'MR";

  private static final String MONITOR_KEY = "\u0002Xq%h";

  private static Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),PathFinder.getEtcDir(false),PathFinder.getDefaultStatsDir());

  private CuratorClientFactory clientFactory = ZooKeeper.cfcFactory;

  private Thread monitorThread;

  private final ZooKeeperConfig config;

  private RetryNTimes retryPolicy;

  private class MachineConnection {

    MachineConnection(String machineName, CuratorFramework client) {
      this.machineName = machineName;
      this.client = client;
    }
    String machineName;
    String machineId;
    CuratorFramework client;

    boolean connected = false;
  
    @Override
    public String toString() {
      return new StringBuilder(decode("", CONNECTION_KEY)).append(machineName).append(decode("", CONNECTION_KEY)).append(machineId).append(decode("", CONNECTION_KEY)).append(client).append(decode("", CONNECTION_KEY)).append(connected).toString();
    }
  }
 
  private final Map<String, MachineConnection> machines = new HashMap<String, MachineConnection>();

  private CuratorFramework zkClient;
  
  private boolean stopped = false;

  private NodeCache nodeCache;

  private class ZooKeeperNodeListener implements NodeCacheListener {
    public void nodeChanged() { 
      try {
        ChildData data = nodeCache.getCurrentData();
        if (data != null) {
          String value = new String(data.getData());
          State state = State.valueOf(value);      
          switch (state) {
          case STOPPING:
          case STOPPED:
            stopMonitoring();
            config.shutdown();
            break;
          default:
            break;
          }
        }
      } catch (Throwable e) {
        logger.debug(e);
      }
    }   

  }

  public static boolean loopBreak;

  private ConfigWatcher watcher = new ConfigWatcher();

  private class ConfigWatcher implements Watcher {
    public void process(WatchedEvent event) {
      if (stopped) {
        return;
      }
      switch (event.getState()) {
      case Disconnected:
        if (!loopBreak) {
          waitForConfigWatch();
          return;
        }
        break;
      default:
        break;
      }
      switch (event.getType()) {
      case NodeChildrenChanged:
      case NodeDataChanged:
        try {
          syncMachinesWithRetry();
          syncWithServerMachines();
        } catch (Throwable e) {
          logger.debug(e);
        }
        break;
      default:
        break;
      }
      waitForConfigWatch();
    }
  }

  public class ConnectionListener implements ConnectionStateListener {

    private String machineName;

    ConnectionListener(String machineName) {
      this.machineName = machineName;    
    }
    @Override
    public void stateChanged(CuratorFramework client, ConnectionState newState) {
      if (stopped) {
        return;
      }
      MachineConnection machineInfo;    
      synchronized (machines) {
        machineInfo = machines.get(machineName.toLowerCase());    
      }
      if (machineInfo == null) {
        return;
      }
      switch (newState) {
      case LOST:
        try {
          reconnectMachine(machineInfo);
        } catch (Throwable e) {
          logger.debug(e);
        }
        break;
      case RECONNECTED:
      case CONNECTED: 
        try {
          byte[] bytes = client.getZookeeperClient().getZooKeeper().getConfig(false, new Stat());
          String configValue = new String(bytes);
          machineInfo.connected = true;               
          List<ZooKeeperMachineInfo> serverMachines = config.g(configValue);
          for (ZooKeeperMachineInfo smi : serverMachines) {
            if (smi.getMachineName().equalsIgnoreCase(machineInfo.machineName)) {
              machineInfo.machineId = smi.getMachineID();           
              break;
            }
          }
        }  catch (Throwable e) {
          logger.debug(e);
        }
        break;
      default:
        break;
      }        
    }
  }

  public ZooKeeperConnectionsListener(ZooKeeperConfig config) {    
    this.config = config;
  }

  private synchronized void resetConnectedFlags() {
    int machineCount = 2;   
    try {
      machineCount = config.i().length;
    } catch (Throwable e) {
      logger.debug(e);
    }
    if (machineCount > 1) {
      logger.debug(decode("", MESSAGE_KEY));
      MachineConnection[] machines;
      synchronized (this.machines) {
        machines = this.machines.values().toArray(new MachineConnection[this.machines.size()]);
      }
      for (MachineConnection machineToProcess : machines) {
        if (machineToProcess.connected) {
          machineToProcess.connected = false;
        }
      }
      config.m();
    }
  }

  private void removeMachineFromConfig(String machineToRemove) {
    ensureRunning();  
    try (CuratorFramework tempZKClient = clientFactory.newClient(getLocalConnectString(),
      1000,
      1000,
      new RetryOneTime(1000),
      config.getPassword());) {
      tempZKClient.start();
      tempZKClient.blockUntilConnected(1, TimeUnit.SECONDS);

      InterProcessMutex lock = null;
      try {
        lock = new InterProcessMutex(tempZKClient, decode("", MESSAGE_KEY));
        lock.acquire(10, TimeUnit.SECONDS);
        logger.debug(decode("", MESSAGE_KEY) + machineToRemove + decode("", MESSAGE_KEY));

        String configValue = new String(tempZKClient.getConfig().forEnsemble());
        logger.debug(decode("", MESSAGE_KEY) + configValue);
        if (configValue.contains(decode("", MESSAGE_KEY) + machineToRemove)) {
          logger.debug(machineToRemove + decode("", MESSAGE_KEY));
          configValue = ZooKeeper.removeIdFromConfig(tempZKClient, config.getPassword(), machineToRemove);
          logger.debug(decode("", MESSAGE_KEY) + configValue);
        } else {
          logger.debug(machineToRemove + decode("", MESSAGE_KEY));
        }
      } finally {
        if (lock != null && lock.isAcquiredInThisProcess()) {
          try {
            lock.release();
          } catch (Exception e1) {
            logger.debug(e1);
          }
        }
      }
    } catch (Throwable e) {
      logger.debug(e);
      logger.debug(decode("", MESSAGE_KEY) + machineToRemove + decode("", MESSAGE_KEY));
      resetConnectedFlags();
    }
  }

  @SuppressWarnings("unused")
  private boolean isReachable(MachineConnection machine) {
    return !isUnreachable(machine);
  }

  private boolean isUnreachable(MachineConnection machine) {
    ensureRunning(); 
    String connectString = machine.machineName + ""+ config.h();
    try (CuratorFramework tempZKClient = clientFactory.newClient(connectString,
      1000, 500, new RetryNTimes(1, 500), null);) {
      tempZKClient.start();
      try {
        tempZKClient.blockUntilConnected(1, TimeUnit.SECONDS);
        //Connected successfully if makes it here then it's not unreachable
        tempZKClient.checkExists().forPath(decode("", MESSAGE_KEY));
        return false;
      } catch (Throwable e) {
        return true;
      }
    }
  }

  private synchronized void reconnectMachine(MachineConnection machineToReconnect) {
    if (isUnreachable(machineToReconnect)) {
      machineToReconnect.connected = false;
      logger.debug(machineToReconnect.machineName + decode("", MESSAGE_KEY));
      removeMachineFromConfig(machineToReconnect.machineId);
    } else {
      machineToReconnect.connected = true;        
    }
  }

  private void logMachines() {
    StringBuilder toLog = new StringBuilder(decode("", MESSAGE_KEY));
    for (MachineConnection currentMachine : machines.values()) {
      toLog.append(currentMachine.toString()).append(decode("", MESSAGE_KEY));
    }
    toLog.append(decode("", MESSAGE_KEY));
    logger.debug(toLog.toString());
  }

  private void addMachine(MachineConnection machine) {
    synchronized (machines) {
      logger.debug(decode("", MESSAGE_KEY) + machine);
      machines.put(machine.machineName.toLowerCase(), machine);
      if (logger.getLevel() == Level.DEBUG) {
        logMachines();
      }
    }    
  }

  private MachineConnection getMachine(String machineName) {
    logger.debug(decode("", MESSAGE_KEY) + machineName);
    synchronized (machines) {
      if (logger.getLevel() == Level.DEBUG) {
        logMachines();
      }
      MachineConnection machine = machines.get(machineName.toLowerCase());
      return machine;
    }
  }

  private MachineConnection getOrCreateMachine(String machineName, int machinePort) {
    ensureRunning();  
    MachineConnection machine = getMachine(machineName);
    if (machine == null) {
      logger.debug(decode("", MESSAGE_KEY) + machineName);
      String connectString =  machineName + ""+ machinePort;     
      CuratorFramework client = clientFactory.newClient(connectString,
        30*1000, 15*1000, retryPolicy, null);   
      client.start();
      client.getConnectionStateListenable().addListener(new ConnectionListener(machineName));
      machine = new MachineConnection(machineName, client);
      addMachine(machine);
    }
    return machine;
  }

  private void startMachines() throws Exception {    
    String myMachineName = config.getMyMachineName();
    int port = config.h();
    for (String machineName : config.i()) {
      if (machineName.equals(myMachineName)) {
        continue;
      }
      try {
        getOrCreateMachine(machineName, port);
      } catch (Exception e) {
        logger.debug(e);
      }
    }    
  }

  public synchronized void stopMonitoring() {
    if (stopped) {
      return;
    }
    logger.debug(decode("", MESSAGE_KEY));
    stopped = true;
    if (monitorThread != null) {
      monitorThread.interrupt();
      monitorThread = null;
    }   
    if (nodeCache != null) {
      IOUtils.closeQuietly(nodeCache);
      nodeCache = null;
      logger.debug(decode("", MESSAGE_KEY));
    }
    MachineConnection[] tempMachines = machines.values().toArray(new MachineConnection[machines.size()]);
    machines.clear();
    logger.debug(decode("", MESSAGE_KEY));
    if (tempMachines != null) {
      for (MachineConnection machine : tempMachines) {
        logger.debug(decode("", MESSAGE_KEY) + machine.toString());
        closeMachine(machine);
      }
      logger.debug(decode("", MESSAGE_KEY));
    }
    logger.debug(decode("", MESSAGE_KEY));
    try {
      config.l();
    } catch (Throwable e) {
      logger.debug(e);
    }
  }

  private void closeMachine(MachineConnection machine) {
    logger.debug(decode("", MESSAGE_KEY) + machine);
    IOUtils.closeQuietly(machine.client);
  }

  private String getLocalConnectString() {
    return AGSIPUtil.getFQLocalHost()+ ""+ getZkConfig().h();
  }

  private void syncMachinesFromConfig() throws Exception {     
    synchronized (machines) {
      if (logger.getLevel() == Level.DEBUG) {
        logger.debug(decode("", MESSAGE_KEY));
        logMachines();
      }

      String configValue;
      try (CuratorFramework tempZKClient = clientFactory.newClient(getLocalConnectString(),
        30 * 1000, 1000,
        new RetryNTimes(3, 1000), null);) {
        tempZKClient.start();
        tempZKClient.blockUntilConnected(1, TimeUnit.SECONDS);
        byte[] bytes = tempZKClient.getZookeeperClient().getZooKeeper().getConfig(new BasicWatcher(), new Stat());
        configValue = new String(bytes);
      }//ends try with resources
      List<ZooKeeperMachineInfo> serverMachines = config.g(configValue);
      Set<String> currentMachines = new TreeSet<String>();
      for (ZooKeeperMachineInfo smi : serverMachines) {
        currentMachines.add(smi.getMachineName().toLowerCase());
        MachineConnection machine = getMachine(smi.getMachineName());
        if (machine != null) {
          machine.machineId = smi.getMachineID();           
          continue;
        }
        if (smi.getMachineName().equalsIgnoreCase(config.getMyMachineName())) continue;
        getOrCreateMachine(smi.getMachineName(), config.h()).machineId = smi.getMachineID();  
      }
      Set<String> machineNames = new TreeSet<String>(machines.keySet());
      Set<String> serverMachineNames = getServerMachineNames();
      for (String currentName : machineNames) {
        if (!currentMachines.contains(currentName.toLowerCase()) && !serverMachineNames.contains(currentName)) {
          MachineConnection machine = machines.remove(currentName);        
          closeMachine(machine);         
        }
      }
      if (logger.getLevel() == Level.DEBUG) {
        logger.debug(decode("", MESSAGE_KEY));
        logMachines();
      }
    }
  }

  private Set<String> getServerMachineNames() throws AdminException {
    Set<String> serverMachineNames = new TreeSet<String>();
    ServerMachineManager smm = SiteManager.getInstance().getServerMachineManager();
    ServerMachine[] serverMachines = smm.getAllServerMachines();    
    if (serverMachines != null) {
      for (ServerMachine smachine : serverMachines) {
        serverMachineNames.add(smachine.getMachineName().toLowerCase());
      }   
    }
    return serverMachineNames;
  }

  private void syncMachinesWithRetry() {
    final int TRIES = 5;
    for (int i = 0; i < TRIES; i++) {
      try {
        syncMachinesFromConfig();
        break;
      } catch (Exception e) {
        logger.debug(e.getMessage());
      }
    }
  }

  public void startMonitoring(final CuratorFramework zkClient, String zkPlatforServiceID) {
    stopped = false;
    retryPolicy = new RetryNTimes(2, 1000);

    try {
      startMachines();
      syncMachinesWithRetry();
      this.zkClient = zkClient;
      try {
        if (zkClient.checkExists().forPath(decode("", MESSAGE_KEY)) == null) {
          zkClient.create().creatingParentsIfNeeded().forPath(decode("", MESSAGE_KEY));
        }
        State status = SiteManager.getInstance().getConfigStore().getPlatformServiceStatus(zkPlatforServiceID);
        zkClient.setData().forPath(decode("", MESSAGE_KEY), status.toString().getBytes(StandardCharsets.UTF_8));
      } catch (Throwable e) {
        logger.debug(e);
      }
      nodeCache = new NodeCache(zkClient, decode("", MESSAGE_KEY));
      nodeCache.getListenable().addListener(new ZooKeeperNodeListener());
      nodeCache.start(true);      

      monitorThread = new Thread(new Runnable() {
        private static final String message = decode("", MONITOR_KEY);
        @Override
          public void run() {
          while (!stopped) {
            try {
              Uninterruptibles.sleepUninterruptibly(1, TimeUnit.MINUTES);
              logger.debug(message);
              syncWithServerMachines();
            } catch (Throwable t) {
              logger.debug(t);
            }
          }
        }
      });
      monitorThread.setName(decode("", MESSAGE_KEY));
      monitorThread.start();
    } catch (Throwable e) {
      logger.debug(e);
    }
  }

  private void waitForConfigWatch() {

    for (int i = 0; i < 10; i++) {
      try {
        zkClient.getZookeeperClient().getZooKeeper().getConfig(watcher, new Stat());
        break;
      } catch (Exception e) {
        Uninterruptibles.sleepUninterruptibly(5, TimeUnit.SECONDS);
      }
    }
  }

  private void reinitializeConfig() {
    config.b();      
    ensureRunning();
    config.reinitialize();      
    config.a();      
  }

  private void ensureRunning() {
    if (stopped) {
      throw new RuntimeException(decode("", MESSAGE_KEY));
    } 
  }

  private synchronized void syncWithServerMachines() {   
    ensureRunning();
    logger.debug(decode("", MESSAGE_KEY));
    synchronized (machines) {
      MachineConnection[] tempMachines = machines.values().toArray(new MachineConnection[machines.size()]);
      try {
        ServerMachineManager serverMachineManager = SiteManager.getInstance().getServerMachineManager();      
        for (MachineConnection machine : tempMachines) {
          ServerMachine serverMachine = serverMachineManager.getServerMachine(machine.machineName);        
          if (serverMachine == null) {
            logger.debug(machine.machineName + decode("", MESSAGE_KEY));
            closeMachine(machine);
            machines.remove(machine.machineName.toLowerCase());
            if (machine.machineId != null) {
              removeMachineFromConfig(machine.machineId);
            } 
            continue;
          }
          if (isUnreachable(machine)) {
            logger.debug(decode("", MESSAGE_KEY)+machine.toString()+decode("", MESSAGE_KEY));
            machine.connected = false;
            if (machine.machineId == null) {
              continue;
            }
            removeMachineFromConfig(machine.machineId);
            closeMachine(machine);
            machines.remove(machine.machineName.toLowerCase());
          } else {
            logger.debug(machine.machineName + decode("", MESSAGE_KEY));
            machine.connected = true;
          }
        }
      } catch (AdminException e) {
        throw new RuntimeException(e);
      }

      try (CuratorFramework tempZKClient = clientFactory.newClient(getLocalConnectString(),
        1000, 500,
        new RetryNTimes(1, 500), null);) {
        tempZKClient.start();
        tempZKClient.blockUntilConnected(1, TimeUnit.SECONDS);

        byte[] bytes = tempZKClient.getZookeeperClient().getZooKeeper().getConfig(false, new Stat());
        String configValue = new String(bytes);
        String myMachineNameLC = config.getMyMachineName().toLowerCase();
        logger.debug(decode("", MESSAGE_KEY)+configValue);
        if (!configValue.toLowerCase().contains(myMachineNameLC)) {
          logger.debug(decode("", MESSAGE_KEY));
          reinitializeConfig();
        } else {
          List<ZooKeeperMachineInfo> serverMachines = getZkConfig().g(configValue);
          for (ZooKeeperMachineInfo smi : serverMachines) {
            if (smi.getMachineName().equalsIgnoreCase(myMachineNameLC)) continue;
            if (!machines.containsKey(smi.getMachineName().toLowerCase())) {
              logger.debug(decode("", MESSAGE_KEY) + smi.getMachineName() + decode("", MESSAGE_KEY) + configValue);
              getOrCreateMachine(smi.getMachineName(), config.h());
            }
          }
          Set<String> serverMachineNames = SiteManager.getInstance().getServerMachineManager().getAvailableServerMachines().keySet();

          Collection<String> configMachineNames = new ArrayList<String>(); 
          for (ZooKeeperMachineInfo smi : serverMachines) {
            configMachineNames.add(smi.getMachineName().toLowerCase());
          }

          for (String serverMachineName : serverMachineNames) {
            String machineNameLC = serverMachineName.toLowerCase();
            if (machineNameLC.equalsIgnoreCase(myMachineNameLC)) continue;
            if (!configMachineNames.contains(machineNameLC) && machineNameLC.compareTo(myMachineNameLC.toLowerCase()) < 0){
                logger.debug(decode("", MESSAGE_KEY) + serverMachineName + decode("", MESSAGE_KEY));
                reinitializeConfig();
                break;
            }
          }
        }
      }//ends try with resources
      catch (KeeperException ke) {	
        logger.debug(decode("", MESSAGE_KEY));
        reinitializeConfig();
        logger.debug(ke);
      } catch (Throwable t) {
        logger.debug(t);
      }
    }
  }

  public ZooKeeperConfig getZkConfig() {
    return config;
  }
  private static String decode(String encoded, String key) {
    int keyIdx = 0;
    int keyLen = key.length();
    char[] encodedArr = encoded.toCharArray();
    int encodedLen = encoded.length();
    for (int encodedIdx = 0; encodedIdx < encodedLen; ++encodedIdx) {
      encodedArr[encodedIdx] = (char) (encodedArr[encodedIdx] ^ key.charAt(keyIdx));
      keyIdx = keyIdx + 1 < keyLen ? keyIdx + 1 : 0;
    }
    return new String(encodedArr).intern();
  }

}
