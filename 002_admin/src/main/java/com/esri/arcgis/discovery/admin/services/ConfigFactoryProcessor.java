/*
 * Singleton front end that holds two ConfigFactoryProcessorImpl instances and forwards each
 * service lifecycle call to one of them. The private constructor runs initialize, so the
 * holder-created instance is ready on first use. getInstance only rebuilds both implementations
 * after shutdown has cleared the flag. selectImpl picks the target for each call from the
 * service's provider: snd when Service.isRuntime11 accepts it, pri otherwise. Datasource
 * validation always goes to snd, and test always goes to pri.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.dataspace.DataItemValidationResult;

public class ConfigFactoryProcessor
{
  /**
   * Volatile so that shutdown's unsynchronized write is seen by the synchronized isInitialized
   * check in getInstance.
   */
  private volatile boolean initialized = false;
  private ConfigFactoryProcessorImpl pri = null;
  private ConfigFactoryProcessorImpl snd = null;
  private static final String outputText;

  // Decodes the obfuscated string constant
  static {
    char[] chars = "".toCharArray();
    for (int j = 0; j < chars.length; j++) {
      // The XOR key cycles every five characters, so character 5 uses the same key as character 0;
      // the result is interned once at class load.
      switch (j % 5) {
      case 0:
        chars[j] ^= 0x1d;
        break;
      case 1:
        chars[j] ^= 0x78;
        break;
      case 2:
        chars[j] ^= 0x40;
        break;
      case 3:
        chars[j] ^= 0x23;
        break;
      default:
        chars[j] ^= 7;
        break;
      }
    }
    outputText = new String(chars).intern();
  }

  private static class InstanceHolder {
     /** The singleton instance is only created when this class is loaded. */
     private final static ConfigFactoryProcessor INSTANCE = new ConfigFactoryProcessor();
  }

  public static synchronized ConfigFactoryProcessor getInstance()
  {
     // The constructor has already initialized, so this branch runs only after shutdown; it builds
     // fresh pri and snd objects on the same singleton.
     if (!InstanceHolder.INSTANCE.isInitialized()) {
        // Lazy instantiation
        try {
          InstanceHolder.INSTANCE.initialize();
        } catch (Exception ex) {
          // Checked failures from initialize are rethrown unchecked so that callers of getInstance
          // need no throws clause.
          throw new RuntimeException(ex);
        }
     }

     return InstanceHolder.INSTANCE;
  }

  private ConfigFactoryProcessor()
  {
     try {
       initialize();
     } catch (Exception ex) {
       throw new RuntimeException(ex);
     }
  }

  public void shutdown() {
    // The flag is cleared before the implementations are shut down, so the next getInstance call
    // re-initializes even if one of these shutdown calls throws.
    initialized = false;
    pri.shutdown();
    snd.shutdown();
  }

  private synchronized void initialize() throws Exception
  {
    pri = new ConfigFactoryProcessorImpl();
    snd = new ConfigFactoryProcessorImpl();
    initialized = true;
  }

  private synchronized boolean isInitialized() {
     return initialized;
  }

  /**
   * Always routed to snd, whatever the provider; no Service is available here to choose by.
   */
  public void validateDatasource(String datasource, String service_type, DataItemValidationResult validationResult) throws Exception
  {
    snd.validateDatasource(datasource, service_type, validationResult);
  }

  /**
   * Example: a service whose provider makes Service.isRuntime11 return true is handled by snd; any
   * other provider falls through to pri.
   */
  private ConfigFactoryProcessorImpl selectImpl(Service service) throws Exception {
    String provider = service.getProvider();
    try {
      if (Service.isRuntime11(provider)) {
        return snd;
      } else {
        return pri;
      }
    } catch (Exception ex) {
      throw ex;
    }
  }

  public Service onAdd(String resourcePath, Service service) throws Exception
  {
    return selectImpl(service).onAdd(resourcePath, service);
  }

  public void onStart(String folderPath, Service service) throws Exception
  {
    selectImpl(service).onStart(folderPath, service);
  }

  public Service onRename(String newServicePath, Service service) throws Exception
  {
    return selectImpl(service).onRename(newServicePath, service);
  }

  public void onRemove(String resourcePath, Service service) throws Exception
  {
     selectImpl(service).onRemove(resourcePath, service);
  }

  public void beforeStart(String folderPath, Service service) throws Exception
  {
    selectImpl(service).beforeStart(folderPath, service);
  }

  public void beforeStop(String folderPath, Service service) throws Exception
  {
    selectImpl(service).beforeStop(folderPath, service);
  }

  public void onStop(String folderPath, Service service) throws Exception
  {
    selectImpl(service).onStop(folderPath, service);
  }

  public void test() throws Exception
  {
     pri.test();
  }

  public static void main(String[] args) throws Exception
  {
    // getInstance initializes the singleton before test runs on pri.
    ConfigFactoryProcessor.getInstance().test();
    System.out.println(outputText);
  }
}
