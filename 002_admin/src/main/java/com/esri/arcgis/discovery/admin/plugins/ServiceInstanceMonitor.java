/*
 * A periodic node-agent task that, once the site is ready, walks every service folder and service
 * and logs, for each ArcObjects service, how many instances the local machine has running. load
 * captures the agent logger and an optional interval and must precede run, whose error handler
 * writes through that logger. run asks the service manager for each service's stats, restricted by
 * a map holding only this machine's config, and writes busy plus free as a STAT record to a logger
 * named after the service. The install, start, stop and uninstall hooks do nothing.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.services.ServiceStatInfo;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPeriodicTask;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPlugin;
import com.esri.arcgis.discovery.nodeagent.impl.StartupLogger;
import com.esri.arcgis.discovery.statistics.StatLogCode;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceInstanceMonitor extends NodeAgentPeriodicTask implements NodeAgentPlugin {
   /**
    * Text table filled once in the static block; getName, load and run pick entries from it by
    * index.
    */
   private static final String[] strings;

   private Logger logger = null;

   private static final String instanceKey;
   private static final String instanceLabel;
   
   /**
    * Starts at defaultInterval (1) and is replaced only when load finds the interval parameter;
    * getPeriodicInterval reports it to the agent.
    */
   private long periodicInterval = defaultInterval;

   private static final long defaultInterval = 1;

   static {
      instanceLabel = decode("");
      instanceKey = decode("");
      strings = new String[] {
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
      };
   }

   /** Reverses the XOR masking of the string constants. */
   private static String decode(String masked) {
      // Each character is XORed with one of five masks chosen by its position modulo 5, so index 7
      // uses mask 118; the result is interned so equal results share one instance.
      char[] chars = masked.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int mask;
         switch (i % 5) {
            case 0:
               mask = 12;
               break;
            case 1:
               mask = 5;
               break;
            case 2:
               mask = 118;
               break;
            case 3:
               mask = 73;
               break;
            default:
               mask = 70;
               break;
         }
         chars[i] = (char) (chars[i] ^ mask);
      }
      return new String(chars).intern();
   }

   public ServiceInstanceMonitor() {
      super();
   }

   public String getName() {
      return strings[2];
   }

   public void load(Map<String, String> parms, NodeAgentContext context) throws NodeAgentException {
      // A non-numeric interval value makes Long.parseLong throw NumberFormatException, which this
      // catch does not handle, so it propagates out of load.
      try {
         this.logger = context.getLogger();
         StartupLogger.sysout(strings[7] + ServiceInstanceMonitor.class.getName());
         StartupLogger.sysout(strings[3] + parms.toString());
         if (parms.containsKey(strings[5])) {
            this.periodicInterval = Long.parseLong((String) parms.get(strings[6]));
         }
         StartupLogger.sysout(strings[4] + ServiceInstanceMonitor.class.getName());
      } catch (NodeAgentException ex) {
         throw ex;
      }
   }

   public void install() throws NodeAgentException {
   }

   public void start() throws NodeAgentException {
   }

   public void stop() throws NodeAgentException {
   }

   public void uninstall() throws NodeAgentException {
   }

   public boolean isPeriodicTask() {
      // Always true, so the agent schedules run on every interval.
      return true;
   }

   public long getPeriodicInterval() {
      return this.periodicInterval;
   }

   public void run() {
      try {
         SiteManager siteManager = SiteManager.getInstance();
         // When the site is not ready the tick is skipped with nothing logged.
         if (!siteManager.isSiteReady()) {
            return;
         }

         ServiceManager serviceManager = siteManager.getServiceManager();

         List expectedState = new ArrayList();
         ServerMachineConfig machineConfig = ServerMachineConfigurator.getServerMachineConfig();
         // The map holds only the local machine's config, keyed by its name, and is passed to
         // getServiceStats.
         Map machineConfigMap = new HashMap();
         machineConfigMap.put(machineConfig.getMachineName(), machineConfig);

         Folder[] folders = serviceManager.getAllFolders();
         Folder[] folderArray = folders;
         int folderCount = folderArray.length;
         int folderIndex = 0;
         while (folderIndex < folderCount) {
            Folder folder = folderArray[folderIndex];
            String folderName = folder.getName();
            // A folder whose name matches this entry, ignoring case, is skipped along with all its
            // services.
            if (folderName.equalsIgnoreCase(strings[0])) {
               folderIndex++;
               continue;
            }

            Service[] services = serviceManager.getAllServices(folderName);
            Service[] serviceArray = services;
            int serviceCount = serviceArray.length;
            int serviceIndex = 0;
            while (serviceIndex < serviceCount) {
               Service service = serviceArray[serviceIndex];
               // Services flagged as non-ArcObjects are skipped and get no instance record.
               if (service.isNonArcObjectsService()) {
                  ++serviceIndex;
                  continue;
               }
               ServiceStatInfo[] statsInfo = serviceManager.getServiceStats(folderName, service, machineConfigMap);

               ServiceStatInfo[] arrSSI = statsInfo;
               int statsInfoCount = arrSSI.length;
               int x = 0;
               while (x < statsInfoCount) {
                  ServiceStatInfo statInfo = arrSSI[x];
                  String longServiceName = ServiceNameBuilder.buildClassicFQServiceName(folderName, service.getName(), service.getType());
                  // The stats logger is looked up by the service's fully qualified name with the
                  // default log, etc and stats directories, so each service writes to its own
                  // stats log.
                  Logger statsLogger = LoggerFactory.getLogger(longServiceName, PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
                  // The logged value is busy plus free instances; with 3 busy and 2 free the
                  // record holds 5.0, and one record is written per stat entry returned.
                  statsLogger.log(Level.STAT, StatLogCode.INSTANCES_RUNNING, 1.0 * (
                         (double) statInfo.getBusy() + (double) statInfo.getFree()), new String[0]);
                  ++x;
               }
               ++serviceIndex;
            }
            ++folderIndex;
         }

      } catch (Exception ex) {
         // Any exception ends the whole pass, so folders and services after the failing one are
         // not reported until the next run, and the failure is logged only at debug level.
         this.logger.debug(strings[1] + ex);
      }

   }

}
