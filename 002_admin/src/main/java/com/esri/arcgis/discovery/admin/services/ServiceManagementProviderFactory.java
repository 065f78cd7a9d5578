/*
 * Hands out service management providers by service type or provider key, building each kind on
 * first use and caching it. getInstance returns the single factory, and initialize must supply the
 * config store and site manager before any provider is requested. Each new provider is initialized
 * with that store and the site manager's dataspace manager. The cached providers sit in static
 * fields, and both lookup methods synchronize on the one instance, so each kind is created at most
 * once until reset drops the SDS provider.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.services.ads.ServiceProviderImpl;
import com.esri.arcgis.discovery.admin.services.ge.GeoEnrichmentServiceManager;
import com.esri.arcgis.discovery.admin.services.sds.SDSServiceProvider;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.insights.WorkspaceServiceProvider;

public class ServiceManagementProviderFactory {
    private ConfigStore configStore;
    private SiteManager siteManager;
    private static ServiceManagementProvider sdsProvider;
    private static ServiceManagementProvider workspaceProvider;
    private static ServiceManagementProvider adsProvider;
    private static ServiceManagementProvider geoEnrichmentProvider;
    private static final String[] providerKeys;

    /**
     * The holder class loads on the first getInstance call, so the instance is created lazily, and
     * JVM class initialization keeps that creation thread-safe without locking.
     */
    private static class InstanceHolder {
        private static final ServiceManagementProviderFactory instance = new ServiceManagementProviderFactory();
    }

    public static ServiceManagementProviderFactory getInstance() {
        return ServiceManagementProviderFactory.InstanceHolder.instance;
    }

    private ServiceManagementProviderFactory() {
    }

    /**
     * Not synchronized and unchecked; a lookup made before this call finds siteManager null, and
     * the getDataspaceManager call then throws a NullPointerException.
     */
    public void initialize(ConfigStore configStore, SiteManager siteManager) {
        this.configStore = configStore;
        this.siteManager = siteManager;
    }

    /**
     * Workspace services are matched by type before the provider is consulted. Otherwise a missing
     * or empty provider, or one equal ignoring case to the first key, yields null, so callers must
     * handle a null result.
     */
    public synchronized ServiceManagementProvider getServiceManagementProviderOpt(Service service) throws AdminException {
        try {
            if (service.getType().equals(providerKeys[1])) {
                if (workspaceProvider == null) {
                    ServiceManagementProvider created = new WorkspaceServiceProvider();
                    created.initialize(this.configStore, this.siteManager.getDataspaceManager());
                    // Stored only after initialize returns, so a failed initialize leaves the
                    // cache empty and the next call retries.
                    workspaceProvider = created;
                }

                return workspaceProvider;
            } else {
                String provider = service.getProvider();
                if (provider != null && !provider.isEmpty()) {
                    if (provider.equalsIgnoreCase(providerKeys[0])) {
                        return null;
                    } else {
                        return this.getServiceManagementProvider(provider);
                    }
                } else {
                    return null;
                }
            }
        } catch (AdminException e) {
            throw e;
        }
    }

    /**
     * Keys are matched case-sensitively here, unlike the ignore-case check in the Opt method, and
     * a null provider throws on equals.
     */
    public synchronized ServiceManagementProvider getServiceManagementProvider(String provider) throws AdminException {
        try {
            if (provider.equals(providerKeys[2])) {
                if (sdsProvider == null) {
                    ServiceManagementProvider created = SDSServiceProvider.getInstance();
                    created.initialize(this.configStore, this.siteManager.getDataspaceManager());
                    sdsProvider = created;
                }

                return sdsProvider;
            } else if (provider.equals(providerKeys[3])) {
                if (adsProvider == null) {
                    ServiceManagementProvider created = new ServiceProviderImpl();
                    created.initialize(this.configStore, this.siteManager.getDataspaceManager());
                    adsProvider = created;
                }

                return adsProvider;
            } else if (provider.equals(providerKeys[4])) {
                if (geoEnrichmentProvider == null) {
                    ServiceManagementProvider created = new GeoEnrichmentServiceManager();
                    created.initialize(this.configStore, this.siteManager.getDataspaceManager());
                    geoEnrichmentProvider = created;
                }

                return geoEnrichmentProvider;
            } else {
                // Unknown providers get a fresh, uncached store service
                ServiceManagementProvider serviceProvider = new StoreService();
                serviceProvider.initialize(this.configStore, this.siteManager.getDataspaceManager());
                return serviceProvider;
            }
        } catch (AdminException e) {
            throw e;
        }
    }

    /**
     * Clears only the SDS cache, without synchronizing; the workspace, ADS and geoenrichment
     * providers stay cached.
     */
    public void reset() {
        sdsProvider = null;
    }

    static {
        providerKeys = new String[]{"", "", "", "", ""};
        sdsProvider = null;
        workspaceProvider = null;
        adsProvider = null;
        geoEnrichmentProvider = null;
    }
}
