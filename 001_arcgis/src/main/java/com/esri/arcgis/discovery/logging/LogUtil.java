/*
 * Sends a message or throwable to a Logger, falling back to standard output when the logger is
 * null.
 */
package com.esri.arcgis.discovery.logging;

public class LogUtil
{

  public LogUtil()
  {
  }

  public static void logDebug(Logger logger, String message)
  {
    if(logger != null)
    {
      logger.debug(message);
      // If Logger.opaqueFlag is nonzero, the message also goes to standard output.
      if( (Logger.opaqueFlag == 0) )
        return;
    }
    System.out.println(message);
  }

  public static void logThrowable(Logger logger, Throwable throwable)
  {
    if(logger != null)
    {
      logger.debug(throwable);
      if( (Logger.opaqueFlag == 0) )
      { return; }
    }
    throwable.printStackTrace();
  }
}
