package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentLogCode;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPeriodicTask;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPlugin;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.portal.util.ProcessUtil;

import java.util.Map;

/**
 * 
 * This is an executable plugin for the Node Agent and is used to compare the number of 
 * open file handles with the maximum allowed and write the appropriate message to the
 * node agent log. Messages are based on the percentage of file handles used:
 *   
 *   
 *   more than 80% utilized --> write warning
 *   more than 90% utilized --> write severe message
 *   otherwise              --> write verbose usage message
 *   
 * Note: This task does not run on Windows.
 *
 * This plug-in will check the file handles usage in each periodic interval.
 * 
 */

public class UlimitMonitor extends NodeAgentPeriodicTask implements NodeAgentPlugin {

   private int maxFileHandles=0;
   private int openFileHandles=0;
   private Logger logger = null;
   
   private static final String fileHandlesKey;
   private static final String fileHandlesLabel;

   private long periodicInterval = defaultInterval;
   private static final long defaultInterval = 10;

   private static final String[] strings;

   static {
      fileHandlesKey = decode("");
      fileHandlesLabel = decode("");
      strings = new String[] {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode("")
      };
   }

   /** Reverses the XOR masking of the string constants. */
   private static String decode(String masked) {
      char[] chars = masked.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int mask;
         switch (i % 5) {
            case 0:
               mask = 28;
               break;
            case 1:
               mask = 30;
               break;
            case 2:
               mask = 37;
               break;
            case 3:
               mask = 73;
               break;
            default:
               mask = 7;
               break;
         }
         chars[i] = (char) (chars[i] ^ mask);
      }
      return new String(chars).intern();
   }
   
   public UlimitMonitor() {
      super();
   }

   public String getName() {
      return strings[0];
   }

   public void load(Map<String, String> parms, NodeAgentContext context) throws NodeAgentException {

      try { 
         this.logger = context.getLogger();
         if (parms.containsKey(strings[1])){
			this.periodicInterval = Long.parseLong((String) parms.get(strings[2])); 
         }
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
	  if (!OSUtil.isWindows()) return true;
      return false;
   }

   public long getPeriodicInterval() {
      return periodicInterval;
   }

    public void run() {
       
       if (!OSUtil.isWindows()){
          // Not Windows: query the limit first, then the open handles, each with a fallback command
          this.maxFileHandles = ProcessUtil.runIntCommand(new String[] {strings[14],strings[4],strings[3]}, 0);
          if (this.maxFileHandles==0) {
              this.maxFileHandles = ProcessUtil.runIntCommand(new String[] {strings[13],strings[7],strings[12]}, this.maxFileHandles);
          }
          this.openFileHandles = ProcessUtil.runIntCommand(new String[] {strings[8],strings[10],strings[9]}, 0);
          if (this.openFileHandles==0) {
              this.openFileHandles = ProcessUtil.runIntCommand(new String[] {strings[5],strings[11],strings[6]}, this.openFileHandles);
          }
          
          if ( this.openFileHandles > .90*this.maxFileHandles ){
              logger.log(Level.SEVERE, NodeAgentLogCode.TOO_MANY_OPEN_FILES.params(Integer.valueOf(openFileHandles), Integer.valueOf(maxFileHandles)), new String[0]);
          } else if (this.openFileHandles > .80*this.maxFileHandles){
              logger.log(Level.WARNING, NodeAgentLogCode.TOO_MANY_OPEN_FILES.params(Integer.valueOf(openFileHandles), Integer.valueOf(maxFileHandles)), new String[0]);
          } else {
              logger.log(Level.VERBOSE, NodeAgentLogCode.FILE_HANDLES_USED.params(Integer.valueOf(openFileHandles), Integer.valueOf(maxFileHandles)), new String[0]);
           }
       }
    } // end run
    
}
