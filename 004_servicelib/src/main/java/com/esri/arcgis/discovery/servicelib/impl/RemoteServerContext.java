/*
 * Activatable RMI server context that creates, registers and shuts down services, config factories
 * and utility objects on remote request. Callers reserve slots with reserveCapacity and return
 * them with release, up to a capacity set once by init. When the last reservation is released,
 * every held object is shut down. If the context is also disabled, or terminate is called, the pid
 * file is deleted and a daemon thread exits the JVM through unreferenced after five seconds.
 */
package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.servicelib.AGSCapacityException;
import com.esri.arcgis.discovery.servicelib.AGSException;
import com.esri.arcgis.discovery.servicelib.ConfigFactory;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerContext;
import com.esri.arcgis.discovery.servicelib.ServerDirectory;
import com.esri.arcgis.discovery.servicelib.Service;
import com.esri.arcgis.discovery.servicelib.ServiceCallback;
import com.esri.arcgis.discovery.servicelib.ServiceConfigProperties;
import com.esri.arcgis.discovery.servicelib.UtilityObject;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.portal.util.ProcessUtil;

import java.rmi.MarshalledObject;
import java.rmi.RemoteException;
import java.rmi.activation.Activatable;
import java.rmi.activation.ActivationID;
import java.rmi.server.Unreferenced;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class RemoteServerContext extends Activatable implements ServerContext, Unreferenced {

	private static final long serialVersionUID = 1L;
	private static final long version = 5;	
	private volatile Boolean initialized = false;
	/**
	 * Stays 1 unless init receives a positive maxObjects; reserveCapacity compares reservations
	 * against it.
	 */
	private volatile Integer capacity = 1; //default number of objects this context can contain
	private volatile Integer count = 0;	
	@SuppressWarnings("unused")
	private volatile String contextID = "";
	/**
	 * Keyed by each object's ID, or by a config factory's hash code; shutdownServices walks these
	 * values and removeObject deletes entries.
	 */
	private Map<String,Object> objects = new ConcurrentHashMap<String, Object>();
	/**
	 * Number of outstanding reservations, raised by reserveCapacity and lowered by release.
	 */
	private AtomicInteger reserved = new AtomicInteger(0);
	private EsriProductCode productCode = EsriProductCode.SERVER;
	private volatile boolean enabled = true;

	public RemoteServerContext(ActivationID id, MarshalledObject<Object> data) throws RemoteException {
		// Port 0 lets RMI export the object on any free port; writing the pid file is best effort
		// and its failures are ignored.
		super(id, 0);
		try{ProcessUtil.writePidFile(null, PathFinder.getPidsDir(false));} catch (Exception ignore){}
	}

	@Override
	public void setProductCode(EsriProductCode code) throws AGSException,RemoteException {
		Args.checkForNull(code);
		productCode = code;		
	}	

	@Override
	public void init(int maxObjects) throws AGSException,RemoteException{                
		// A second call throws even if the first call passed no positive maxObjects; for example
		// init(0) marks the context initialized but keeps capacity at 1.
		synchronized (initialized) {
			if ( initialized ) {
				throw new AGSException(ServiceLibLogCode.SOC_IS_INITIALIZED.message()); //$NON-NLS-1$
			} else {
				initialized = true;		
				if ( maxObjects > 0 ) {
					capacity = maxObjects;
				}
			}
		}		
	}

	@Override
	public void enable(boolean bFlag) throws AGSException,RemoteException {
		enabled = bFlag;
	}

	@Override
	public boolean isEnabled() throws AGSException,RemoteException {
		return enabled;
	}

	@Override
	public String getContextID() throws AGSException,RemoteException {
		return contextID;
	}

	@Override
	public void setContextID(String id) throws AGSException,RemoteException {
		// The ID can be set only once: any non-empty current value makes later calls throw.
		synchronized(contextID) {
			if ( !contextID.equals("") ) { //$NON-NLS-1$
				throw new AGSException(ServiceLibLogCode.SOC_NAME_ALREADY_SET.message()); //$NON-NLS-1$
			}
			contextID = id;
		}
	}
	
	
	
	/* 
	 * Throws AGSCapacityException if the ServerContext has been disabled. 
	 */
	@Override
	public Service createService(ServiceConfigProperties properties,
								 List<ServerDirectory> dirs,
								 Map<String,String> env,
								 ServiceCallback callback) 
	throws AGSCapacityException, AGSException, RemoteException { 
		
		// A disabled context refuses new objects with a capacity error, as do the two other create
		// methods.
		if ( !enabled )
			throw new AGSCapacityException(ServiceLibLogCode.CONTEXT_DISABLED.message());
		
		// the property names are hidden (""), which System.getProperty refuses: then they are not set
		boolean debugEnabled = !stringTable[1].isEmpty() && System.getProperty(stringTable[1]) != null; 
		boolean traceEnabled = !stringTable[4].isEmpty() && System.getProperty(stringTable[4]) != null; 

		if ( debugEnabled || traceEnabled ) {                
			String logMsg = stringTable[8] + stringTable[14] + properties.getServiceName() + "" + properties.getServiceType() + //$NON-NLS-1$
			stringTable[11] + ProcessUtil.getProcessID()+stringTable[6];
			if ( Arrays.asList(properties.getAllExtensionNames()).size() == 0 ) {
				logMsg += stringTable[0];
			} else {
				logMsg += stringTable[15]+ Arrays.asList(properties.getAllExtensionNames())+stringTable[12];
			}

			if ( traceEnabled )
				logMsg += stringTable[13]+System.getProperty(stringTable[10])+stringTable[9];

			// Defaults to 30000 ms; in debug mode a set property replaces it, parsed with
			// Integer.parseInt.
			int sleepTime = defaultSleepMillis;
			if ( debugEnabled ) {
				if ( null != System.getProperty(stringTable[3]) ) {
					sleepTime = Integer.parseInt(System.getProperty(stringTable[5]));						
				}
				logMsg += stringTable[2] + sleepTime + stringTable[7];
			}
			logger.log(Level.VERBOSE, ServiceLibLogCode.SO_INSTANCE_DEBUG_INFO.params(logMsg));
			if ( debugEnabled ) {
				// The sleep delays creation of the service in debug mode; an interrupt only logs
				// and creation continues.
				try{Thread.sleep(sleepTime);}catch(InterruptedException e){logger.debug(e.getMessage());}
			}
			logger.log(Level.VERBOSE,ServiceLibLogCode.SO_INSTANCE_RESUMING.params(properties.getServiceName(),properties.getServiceType()));			
		}
		
		// Product code must be set before init, and the object is registered only after init
		// returns, so a failed init leaves nothing in the map.
		RemoteServiceImpl impl = new RemoteServiceImpl();
		impl.setProductCode(productCode);
		impl.init(properties, dirs, env, callback);
		impl.setParentContext(this);				
		synchronized(objects) {
			objects.put(impl.getID(), impl);
		}
		return impl;
	}

	
	@Override
	public ConfigFactory createConfigFactory(String folderName,
											 String serviceName,
											 String serviceType,
											 String cfCLSID,
											 List<ServerDirectory> dirs,
											 Map<String, String> env) throws RemoteException, AGSCapacityException, AGSException {
		if ( !enabled )
			throw new AGSCapacityException(ServiceLibLogCode.CONTEXT_DISABLED.message());
		RemoteConfigFactoryImpl cf = new RemoteConfigFactoryImpl();
		cf.init(folderName,serviceName,serviceType,cfCLSID,dirs,env);		
		synchronized (objects) {
			// Config factories have no ID accessor here, so their string hash code is the map key
			// that removeObject must be given.
			objects.put(String.valueOf(cf.hashCode()), cf);
		}
		return cf;
	}
	
	
	@Override
	public UtilityObject createUtilityObject(String className,Map<String,String> props) throws RemoteException, AGSCapacityException,AGSException {		
		if ( !enabled )
			throw new AGSCapacityException(ServiceLibLogCode.CONTEXT_DISABLED.message());
		Class<?> cls = null;
		try {
			// Passing false loads the class without running its static initializers until the type
			// check below has passed.
			cls = Class.forName(className, false, RemoteServerContext.class.getClassLoader());
		} catch (Exception e) {
			throw new AGSException(e);
		}
		if ( !UtilityObject.class.isAssignableFrom(cls) ) {
			throw new AGSException(ServiceLibLogCode.INTERFACE_NOT_IMPL.params(className).message());
		}
		UtilityObject uo = null;
		try {
			// newInstance needs an accessible no-argument constructor; any failure, including one
			// thrown by that constructor, is wrapped in AGSException.
			uo = cls.asSubclass(UtilityObject.class).newInstance();
		} catch (Exception e) {
			throw new AGSException(e);
		}
		uo.init(props);
		synchronized (objects) {
			objects.put(uo.getID(), uo);
		}
		return uo;
	}


	
	@Override
	public synchronized boolean reserveCapacity() throws AGSException, RemoteException {
		if ( isEnabled() && reserved.intValue() != capacity.intValue() ) {			
			reserved.incrementAndGet();
			return true;
		} else {
			return false;
		}
	}
	
	
	@Override
	public void release() throws AGSException,RemoteException {
		try{
		// Reaching zero or below means no reservations remain, for example one reservation
		// released gives 0; earlier releases only log the remaining count.
		if ( reserved.decrementAndGet() <= 0 ) {
			// Shutdown errors are ignored so the process can still exit below.
			try{shutdownServices();}catch(Exception ignore){}
			// An enabled context stays alive for new reservations after emptying; only a disabled
			// one removes its pid file and schedules exit.
			if ( isEnabled() ) return;
			logger.debug(stringTable[16]);
			ProcessUtil.deletePidFile(PathFinder.getPidsDir(false));
			new ShutdownThread().start();
		} else {
			logger.debug(stringTable[17]+reserved);
		}
		} catch (Exception e) { throw new AGSException(e); }
	}
	
	
	
	
	
	
		
	/**
	 * Deletes the pid file, unregisters and unexports this object and then
	 * exits the JVM.
	 */
	@Override
	public void unreferenced() {
		ProcessUtil.deletePidFile(PathFinder.getPidsDir(false));
		try {
			Activatable.unregister(super.getID());
			Activatable.unexportObject(this, true);
		} catch (Exception ignore){}
		System.exit(0);
	}
	
	
	//Shuts down every held service, utility object and config factory
	private void shutdownServices() throws Exception {
		Exception error = null;
		synchronized(objects) {
			for ( Object obj : objects.values() ) { 
				// Each object is matched as a Service, then a UtilityObject, then a ConfigFactory,
				// and only the first matching type is shut down; a failure is recorded and the
				// loop continues to the next object.
				try{if ( obj instanceof Service ){			((Service)obj).shutdown();			continue;}}catch(Exception e){error = e; continue;}
				try{if ( obj instanceof UtilityObject ){	((UtilityObject)obj).shutdown();	continue;}}catch(Exception e){error = e; continue;}
				try{if ( obj instanceof ConfigFactory ){	((ConfigFactory)obj).shutdown();	continue;}}catch(Exception e){error = e; continue;}
			}
		}
		// Only the last recorded error is rethrown, after every object has been tried.
		if ( error != null ) throw error;
	}	

	
	@Override
	public void terminate() throws AGSException,RemoteException {
		// Unlike release alone, terminate deletes the pid file and schedules exit even when the
		// context is still enabled.
		release();
		ProcessUtil.deletePidFile(PathFinder.getPidsDir(false));
		new ShutdownThread().start();
	}


	@Override
	public void removeObject(String id) throws RemoteException {
		objects.remove(id);		
	}

	@Override
	public String getPID() throws RemoteException {
		return ProcessUtil.getProcessID();
	}
	
	
	//Daemon thread that waits five seconds and then calls unreferenced()
	private class ShutdownThread extends Thread {
		private static final String threadName = "";
		private ShutdownThread(){setName(threadName);setDaemon(true);}
		@Override public void run() {
			// The finally block makes unreferenced run even if the sleep is interrupted.
			try{Thread.sleep(5000);}catch(Exception ignore){}
			finally {
				unreferenced();
			}
		}
	}

	
	private static final String lookupKeyOne = ""; //$NON-NLS-1$
	private static final String lookupKeyTwo = ""; //$NON-NLS-1$
	private static final String lookupKeyThree = ""; //$NON-NLS-1$
	
	private static final int defaultSleepMillis = 30000;	
	private static final Logger logger = LoggerFactory.getServerLogger(PathFinder.getDefaultLogHomeDir(),PathFinder.getEtcDir(false),PathFinder.getDefaultStatsDir());
	
	
	private static final String[] stringTable = {
		"", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", ""
	};
}
