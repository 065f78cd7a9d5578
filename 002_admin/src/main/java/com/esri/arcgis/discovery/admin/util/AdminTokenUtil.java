/*
 * Issues admin tokens from the site's admin token manager. The username is the config store's site
 * key and the client is a fixed id. The token's id is the caller's referer or, when none is given,
 * a fallback controlled by the shared useDefaultReferer flag.
 */
package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.TokenManager;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.util.Args;

import java.util.UUID;

/**
 * @exclude
 * 
 */
public class AdminTokenUtil
{

    private static final String adminClientId;
    static
    {
	adminClientId = ""; //NOI18N
    }

    /**
     * Random value generated once per class load, so tokens made in one JVM share it, but it
     * changes after a restart.
     */
    public static final String ADMIN_REFERER = UUID.randomUUID().toString();

    /**
     * Mutable and shared, and AppServerUtil also reads it when choosing the app server mode.
     */
    public static boolean useDefaultReferer = false;
    
    public static String generateAdminToken(ConfigStore store) throws Exception
    {
	return generateAdminToken(store, null);
    }

    public static String generateAdminToken(ConfigStore store, String referer) throws Exception
    {
	Args.checkForNull(store);
	TokenManager aTM = SiteManager.getInstance().getAdminTokenManager();

	TokenParams params = new TokenParams();
	params.setUsername(store.getSiteKey());
	params.setClient(adminClientId);
	if (referer == null)
	{
	    params.setId(AdminTokenUtil.ADMIN_REFERER);
	    // With the flag set, the random id is replaced by the null referer.
	    if (useDefaultReferer)
	    {
		params.setId(referer);
	    }
	}
	else
	{
	    params.setId(referer);
	}

	return aTM.generateToken(params).getTokenString();
    }

}
