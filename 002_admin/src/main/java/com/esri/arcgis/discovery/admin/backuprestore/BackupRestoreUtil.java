/*
 * Imports service definitions from an imported ConfigStore into the live site, and formats elapsed
 * times and dates. For one folder, importCreateServices gathers each service's item info and
 * uploaded files from the imported store and wraps them in CreateServiceTask callables. It runs
 * these through CallableUtil in two batches, and services whose JSON properties match table-driven
 * checks go into the second batch. importDeleteServices removes live services that are missing
 * from the import, comparing FQServiceName lists built by getAllFQServiceNames. Folder, type and
 * property names, log text and the time format all come from the messages table filled in the
 * static block.
 */
package com.esri.arcgis.discovery.admin.backuprestore;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.security.PermissionManager;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class BackupRestoreUtil {

	public static final Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
			PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

	private static final int MAX_ATTEMPTS = 8;

	/**
	 * Creates one service through the site's ServiceManager, uploads its item files and applies
	 * its item info; the constructor rejects null arguments through Args.checkForNull.
	 */
	private static class CreateServiceTask implements Callable<Void> {
		SiteManager siteMgr;
		String folderName;
		Service service;
		ServiceItemInfo itemInfo;
		Map<String, ServiceItemInfo.UploadContent> relativePathAndContent;

		public CreateServiceTask(final SiteManager siteMgr, final String folderName, final Service service,
				final ServiceItemInfo itemInfo,
				final Map<String, ServiceItemInfo.UploadContent> relativePathAndContent) throws Exception {
			Args.checkForNull(new Object[] { siteMgr, folderName, service, itemInfo, relativePathAndContent });
			this.siteMgr = siteMgr;
			this.folderName = folderName;
			this.service = service;
			this.itemInfo = itemInfo;
			this.relativePathAndContent = relativePathAndContent;
		}

		@Override
		public Void call() throws Exception {
			// If the site has no ServiceManager, the task does nothing and returns null.
			ServiceManager svcMgr = siteMgr.getServiceManager();
			if (svcMgr != null) {
				final String serviceName = service.getName();
				final String serviceType = service.getType();
				final FQServiceName fqSvcName = new FQServiceName(folderName, service.getName(), service.getType());
				try {
					// The service is created as STOPPED, so it is not started before its uploads
					// and item info are in place; the saved state is then put back on the Service
					// object, not sent to svcMgr.
					final State actualState = service.getConfiguredState();
					service.setConfiguredState(State.STOPPED);
					svcMgr.createService(folderName, service, false);
					for (final Map.Entry<String, ServiceItemInfo.UploadContent> entry : relativePathAndContent.entrySet()) {
						final String path = entry.getKey();
						final ServiceItemInfo.UploadContent content = entry.getValue();
						// Each key is split at its last File.separator, e.g. a/b/c.xml with / as
						// separator gives folder a/b and file c.xml; a key with no separator makes
						// substring throw, and the catch below handles it.
						final String folderPath = path.substring(0, path.lastIndexOf(File.separator));
						final String fileName = path.substring(path.lastIndexOf(File.separator) + 1, path.length());
						svcMgr.uploadServiceItem(folderName, serviceName, serviceType, folderPath, fileName,
								content.getContentStream());
						// Each content is closed right after its upload.
						content.close();
					}
					svcMgr.updateServiceItemInfo(folderName, serviceName, serviceType, itemInfo);
					service.setConfiguredState(actualState);
				} catch (Exception e) {
					logger.debug(e);
					logger.log(Level.WARNING, AgsadminLogCode.IMPORT_FAILED_TO_CREATE_SERVICE.params(fqSvcName));
					for (final ServiceItemInfo.UploadContent content : relativePathAndContent.values()) {
						content.close();
					}
				}
			}
			return null;
		}
	}

	/**
	 * Creates the services of the given folder from the imported store. Services
	 * matching the flagged criteria are created in a second batch after the others.
	 */
	public static void importCreateServices(final SiteManager siteMgr, final ConfigStore liveStore,
			final ConfigStore importedStore, final String folderName) throws Exception {
		// folderName is not null-checked; a folder that the imported store does not return ends
		// the method without any effect.
		Args.checkForNull(new Object[] { siteMgr, importedStore, liveStore });
		Folder folder = importedStore.getFolder(folderName);
		if (folder == null) {
			return;
		}
		final List<CreateServiceTask> tasks = new ArrayList<>();
		final List<CreateServiceTask> deferredTasks = new ArrayList<>();
		final PermissionManager permMgr = siteMgr.getPermissionManager();
		List<FQServiceName> fqServiceNames = new ArrayList<>();
		for (final Service service : importedStore.getAllServices(folder.getName())) {
			if (service != null) {
				final String serviceName = service.getName();
				final String serviceType = service.getType();
				// The folder is copied into the live store only when the imported folder has at
				// least one non-null service.
				if (!liveStore.existsFolder(folderName)) {
					liveStore.putFolder(folder);
				}
				final Map<String, ServiceItemInfo.UploadContent> relativePathAndContent = new HashMap<>();
				// Existing permissions on the target resource are cleared before the service is
				// recreated.
				Resource resource = new Resource(folderName, service.getName(), service.getType());
				if (resource != null && permMgr != null) {
					permMgr.cleanPermission(resource);
				}
				fqServiceNames.add(new FQServiceName(folderName, service.getName(), service.getType()));
				final ServiceItemInfo serviceInfo = importedStore.getServiceItemInfo(folderName, serviceName,
						serviceType);
				// Each data path is split and rejoined with File.separator to read its content;
				// paths for which the store returns null content are left out, so the task uploads
				// only the files that were found.
				for (final String relativePathInKey : importedStore.getAllUploadedServiceItemInfoDataPaths(folderName,
						serviceName, serviceType)) {
					final String folderPath = relativePathInKey.substring(0,
							relativePathInKey.lastIndexOf(File.separator));
					final String fileName = relativePathInKey.substring(
							relativePathInKey.lastIndexOf(File.separator) + 1, relativePathInKey.length());
					final ServiceItemInfo.UploadContent content = importedStore.getServiceItemInfoUploadedContent(
							folderName, serviceName, serviceType, folderPath + File.separator + fileName);
					if (content != null) {
						relativePathAndContent.put(relativePathInKey, content);
					}
				}
				// A service is deferred only if the folder name and service type match table
				// entries (ignoring case) and its JSON properties both have one table key and hold
				// true under another; otherwise it joins the main batch.
				if (folderName != null && folderName.equalsIgnoreCase(messages[10])) {
					if (serviceType.equalsIgnoreCase(messages[5]) && service != null) {
						if (service.getJsonProperties() != null) {
							final JSONObject propertiesObject = service.getJsonProperties();
							if (propertiesObject != null && propertiesObject.has(messages[9])) {
								if (propertiesObject.getBoolean(messages[6])) {
									logger.debug(messages[7]
											+ ServiceNameBuilder.buildClassicFQServiceName(folderName, serviceName,
													serviceType) + messages[3]);
									// The task receives the Service fetched again from the
									// imported store, not the loop variable.
									deferredTasks.add(new CreateServiceTask(siteMgr, folderName,
											importedStore.getService(folder.getName(), service.getName(), service.getType()),
											serviceInfo, relativePathAndContent));
									// continue keeps a deferred service out of the main batch.
									continue;
								}
							}
						}
					}
				}
				tasks.add(new CreateServiceTask(siteMgr, folderName,
						importedStore.getService(folder.getName(), service.getName(), service.getType()), serviceInfo,
						relativePathAndContent));
			}
		}
		logger.debug(messages[8]);
		// Passes the processor count to CallableUtil.execute. Waiting on every main-batch future
		// here makes the deferred batch start only after the main one finishes; exceptions from
		// get are logged only at debug level.
		CallableUtil.execute(tasks, -1L, null, true, Runtime.getRuntime().availableProcessors()).forEach((future) -> {
			try {
				future.get();
			} catch (Exception e) {
				logger.debug(e);
			}
		});
		// The deferred batch runs only when at least one service was deferred.
		if (deferredTasks.size() > 0) {
			logger.debug(messages[4]);
			CallableUtil.execute(deferredTasks, -1L, null, true, Runtime.getRuntime().availableProcessors()).forEach((future) -> {
				try {
					future.get();
				} catch (Exception e) {
					logger.debug(e);
				}
			});
		}
	}

	/**
	 * Deletes the live services that are not present in the imported store.
	 */
	public static void importDeleteServices(final ServiceManager serviceMgr, final ConfigStore liveStore,
			final ConfigStore importedStore) throws AdminException {
		Args.checkForNull(new Object[] { serviceMgr, liveStore, importedStore });
		// Builds both name lists from the stores and hands off to the list overload.
		importDeleteServices(serviceMgr, getAllFQServiceNames(liveStore), getAllFQServiceNames(importedStore));
	}

	/**
	 * Deletes the services of the current list that are not in the imported list.
	 */
	public static void importDeleteServices(final ServiceManager serviceMgr,
			final List<FQServiceName> fqSvcNamesFromCurrent, final List<FQServiceName> fqSvcNamesFromImported)
			throws AdminException {
		Args.checkForNull(new Object[] { serviceMgr, fqSvcNamesFromCurrent, fqSvcNamesFromImported });
		// Works on a copy, so removeAll leaves the caller's list unchanged. Matching relies on
		// FQServiceName equality, e.g. current [A, B, C] and imported [B] leave [A, C] to delete.
		final List<FQServiceName> fqServiceNamesToDelete = new ArrayList<>();
		for (final FQServiceName fqServiceName : fqSvcNamesFromCurrent) {
			fqServiceNamesToDelete.add(fqServiceName);
		}
		if (fqServiceNamesToDelete != null && fqSvcNamesFromImported != null) {
			fqServiceNamesToDelete.removeAll(fqSvcNamesFromImported);
		}
		// When every current name also appears in the import, deleteServicesEx is not called at
		// all.
		if (fqServiceNamesToDelete.size() > 0) {
			serviceMgr.deleteServicesEx(fqServiceNamesToDelete, false);
		}
	}

	/**
	 * Collects the fully qualified names of all services in the store.
	 */
	public static List<FQServiceName> getAllFQServiceNames(final ConfigStore siteConfigStore) throws AdminException {
		// A null store gives an empty list; null folders and null services are skipped.
		final List<FQServiceName> fqServiceNames = new ArrayList<>();
		if (siteConfigStore != null) {
			for (final Folder folder : siteConfigStore.getAllFolders()) {
				if (folder != null) {
					for (final Service service : siteConfigStore.getAllServices(folder.getName())) {
						if (service != null) {
							fqServiceNames
									.add(new FQServiceName(folder.getName(), service.getName(), service.getType()));
						}
					}
				}
			}
		}
		return fqServiceNames;
	}

	/**
	 * Splits the milliseconds elapsed since startTime into whole hours, then the minutes and
	 * seconds left over; e.g. 3,725,000 ms gives 1, 2 and 5, which are formatted with the pattern
	 * from messages[2]. Hours are not capped at 24.
	 */
	public static String getExecutionTime(long startTime) {
		String dateFormat = messages[2];
		long time = System.currentTimeMillis() - startTime;
		long hours = TimeUnit.MILLISECONDS.toHours(time);
		long minutes = TimeUnit.MILLISECONDS.toMinutes(time - TimeUnit.HOURS.toMillis(hours));
		long seconds = TimeUnit.MILLISECONDS.toSeconds(time - TimeUnit.HOURS.toMillis(hours)
				- TimeUnit.MINUTES.toMillis(minutes));
		return String.format(dateFormat, hours, minutes, seconds);
	}

	public static String getlocalizedDate(Date date) {
		// Uses LONG date and LONG time styles in the JVM default locale.
		return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, Locale.getDefault()).format(date);
	}

	public static String normalizeDate(Date date) {
		// Removes every match of two table entries from the localized date; replaceAll treats each
		// entry as a regular expression.
		return getlocalizedDate(date).replaceAll(messages[0], "").replaceAll(messages[1], "");
	}

	/**
	 * Filled exactly once by the static block below; this class reads indices 0 to 10.
	 */
	private static final String[] messages;

	// Decodes the XOR-encoded string table
	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "" };
		int[] xorKey = { 58, 75, 41, 73, 92 };
		messages = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			char[] chars = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; j++) {
				// Each character is XORed with the key entry at its position modulo 5, so the key
				// repeats every five characters.
				chars[j] ^= xorKey[j % 5];
			}
			messages[i] = new String(chars).intern();
		}
	}

}
