/*
 * Holds the server's security settings and converts them to and from JSON: the security switch,
 * authentication tier and mode, user and role identity stores, SSL/HTTP/HSTS flags, TLS protocol
 * and cipher-suite lists, allowed admin IPs, portal properties, server role and server function.
 * fromJSONString parses JSON text, optionally seeds part of the result from a current config, and
 * applies the merged values through the setters; toJSON writes them back out. The JSON keys,
 * protocol names and the error message are read from a string table that is built once when the
 * class loads. Some setters change other fields: setAuthTier picks the authentication mode, and
 * setPortalProperties can change the server role, so the order of setter calls matters.
 */
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.JSONUtil;

/**
 * Represents the security configuration of the GIS server.
 */
public class SecurityConfig {
    public static final String SECURITY_CONFIG ="";
    public static final String SECURITY_ENABLED ="";
    public static final String AUTHENTICATION_MODE ="";
    public static final String AUTHENTICATION_TIER ="";
    public static final String ALLOWED_ADMIN_ACCESS_IPS ="";
    public static final String VIRTUAL_DIRS_SECURITY_ENABLED="";
    public static final String SSL_ENABLED = "";
    public static final String HTTP_ENABLED = "";
    public static final String PROTOCOL = "";
    public static final String HTTP = "";
    public static final String HTTP_AND_HTTPS = "";
    public static final String HTTPS = "";
    public static final String PORTAL_PROPERTIES = "";
    public static final String ALLOW_DIRECT_ACCESS = "";
    public static final String SERVER_ROLE = "";
    public static final String SERVER_FUNCTION = "";
    public static final String HTTPS_PROTOCOLS="";
    public static final String CIPHER_SUITES = "";
    public static final String HSTS_ENABLED = "";

    private boolean securityEnabled = true;
    /**
     * Has no setter of its own; it only changes when setAuthTier is given a non-null tier.
     */
    private AuthenticationMode authMode = null;
    private AuthenticationTier authTier = null;
    private IdentityStoreConfig userStoreConfig = null;
    /**
     * When left null, getRoleStoreConfig returns the user store in its place.
     */
    private IdentityStoreConfig roleStoreConfig = null;
    private String [] allowedAdminAccessIPs = null;
    private boolean virtualDirsSecurityEnabled = false;
    private boolean sslEnabled = false;
    private boolean httpEnabled = true;
    private JSONObject portalProperties = null;
    private boolean allowDirectAccess = true;
    /**
     * Starts as standalone; setPortalProperties with a non-null value moves it to federated unless
     * a role was already set.
     */
    private ServerRole serverRole = ServerRole.STANDALONE_SERVER;
    private String serverFunction = null;
    /**
     * The static table is filled before any instance exists, so these initializers can read it. If
     * the table entry is empty the field starts null; otherwise it is read from AdminProperties
     * under that key.
     */
    private String httpsProtocols = STRINGS[35].isEmpty() ? null : AdminProperties.get(STRINGS[35]);
    private String cipherSuites = STRINGS[36].isEmpty() ? null : AdminProperties.get(STRINGS[36]);
    private boolean hstsEnabled = false;

    // Encoded string table used for JSON keys, property names and messages
    private static final String[] STRINGS;

    static {
        // Every one of the 57 slots is filled, so indexes 0 to 56 used below are always in range.
        String[] encoded = new String[57];
        java.util.Arrays.fill(encoded, "");
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        STRINGS = decoded;
    }

    // Rolling XOR over a five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 65;
                    break;
                case 1:
                    key = 86;
                    break;
                case 2:
                    key = 97;
                    break;
                case 3:
                    key = 34;
                    break;
                default:
                    key = 53;
                    break;
            }
            // Each character is XORed with the key chosen by its position, so running decode twice
            // on the same text gives back the input.
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal table entries share one String instance.
        return new String(chars).intern();
    }


    public String getServerFunction() {
        return serverFunction;
    }

    public void setServerFunction(String serverFunction) {
        this.serverFunction = serverFunction;
    }

    public ServerRole getServerRole() {
        return serverRole;
    }

    public void setServerRole(ServerRole serverRole) {
        this.serverRole = serverRole;
    }

    public JSONObject getPortalProperties() {
        return portalProperties;
    }

    public boolean isAllowDirectAccess() {
        return allowDirectAccess;
    }

    public void setAllowDirectAccess(boolean allowDirectAccess) {
        this.allowDirectAccess = allowDirectAccess;
    }

    /**
     * A null value is stored as given and leaves the role unchanged. A non-null value promotes
     * only STANDALONE_SERVER to FEDERATED_SERVER; any other role is kept.
     */
    public void setPortalProperties(JSONObject portalProperties) {
        this.portalProperties = portalProperties;
        if (this.portalProperties == null) {
            return;
        }
        if (this.serverRole == ServerRole.STANDALONE_SERVER) {
            this.serverRole = ServerRole.FEDERATED_SERVER;
        }
    }

    public boolean isSecurityEnabled() {
        return securityEnabled;
    }

    public boolean isVirtualDirsSecurityEnabled() {
        return virtualDirsSecurityEnabled;
    }

    public void setVirtualDirsSecurityEnabled(boolean virtualDirsSecurityEnabled) {
        this.virtualDirsSecurityEnabled = virtualDirsSecurityEnabled;
    }

    public void setIsSecurityEnabled(boolean securityEnabled) {
        this.securityEnabled = securityEnabled;
    }

    public AuthenticationMode getAuthMode() {
        return authMode;
    }

    public AuthenticationTier getAuthTier() {
        return authTier;
    }

    /**
     * Stores the tier and derives the auth mode: GIS_SERVER gives ARCGIS_TOKEN, WEB_ADAPTOR gives
     * WEB_ADAPTOR_AUTHENTICATION, and ARCGIS_PORTAL gives ARCGIS_PORTAL_TOKEN. A null tier, or a
     * tier without a case here, leaves the previous mode in place.
     */
    public void setAuthTier(AuthenticationTier authTier) {
        this.authTier = authTier;
        if (authTier == null) {
            return;
        }
        switch (authTier) {
            case GIS_SERVER:
                this.authMode = AuthenticationMode.ARCGIS_TOKEN;
                break;
            case WEB_ADAPTOR:
                this.authMode = AuthenticationMode.WEB_ADAPTOR_AUTHENTICATION;
                break;
            case ARCGIS_PORTAL:
                this.authMode = AuthenticationMode.ARCGIS_PORTAL_TOKEN;
                break;
        }
    }

    public IdentityStoreConfig getUserStoreConfig() {
        return userStoreConfig;
    }

    public void setUserStoreConfig(IdentityStoreConfig userStoreConfig) {
        this.userStoreConfig = userStoreConfig;
    }

    public IdentityStoreConfig getRoleStoreConfig() {
        // Falls back to the user store, so callers get a role store whenever a user store is set.
        return roleStoreConfig == null ? userStoreConfig : roleStoreConfig;
    }

    public void setRoleStoreConfig(IdentityStoreConfig roleStoreConfig) {
        this.roleStoreConfig = roleStoreConfig;
    }

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    public void setSslEnabled(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    public boolean isHttpEnabled() {
        return httpEnabled;
    }

    public void setHttpEnabled(boolean httpEnabled) {
        this.httpEnabled = httpEnabled;
    }

    /**
     * Builds a new JSON object on each call from the current field values; the returned object is
     * not linked to this instance.
     */
    public JSONObject toJSON() {
        JSONObject config = new JSONObject();
        config.put(STRINGS[48], this.securityEnabled);
        config.putOpt(STRINGS[41], this.authMode);
        config.putOpt(STRINGS[38], this.authTier);
        if (userStoreConfig != null) {
            config.put(STRINGS[45], userStoreConfig.toJSON());
        }
        // Uses the field, not getRoleStoreConfig, so the user-store fallback never appears in the
        // output; only an explicitly set role store is written.
        if (roleStoreConfig != null) {
            config.put(STRINGS[37], roleStoreConfig.toJSON());
        }

        config.put(STRINGS[39], sslEnabled);
        config.put(STRINGS[50], hstsEnabled);
        // Writes the raw field, not the trimmed getter value; a null protocol or cipher list is
        // written as empty text.
        config.put(STRINGS[52], (httpsProtocols != null) ? httpsProtocols : "");
        config.put(STRINGS[51], (cipherSuites != null) ? cipherSuites : "");
        config.put(STRINGS[43], httpEnabled);
        config.put(STRINGS[40], this.virtualDirsSecurityEnabled);

        // A null or zero-length IP array is left out of the output entirely, not written as an
        // empty array.
        if(allowedAdminAccessIPs!= null && allowedAdminAccessIPs.length>0)
        {
            config.put(STRINGS[46], JSONUtil.convertStringArrayToJsonArray(allowedAdminAccessIPs));
        }
        config.putOpt(STRINGS[47],portalProperties);
        config.put(STRINGS[42], allowDirectAccess);
        config.putOpt(STRINGS[44], serverRole);
        config.putOpt(STRINGS[49], serverFunction);
        return config;
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }

    /**
     * With no current config, any setting absent from the JSON takes the local default below:
     * security, SSL, HTTP and HSTS off, direct access on, and empty protocol and cipher text.
     */
    public static SecurityConfig fromJSONString(String jsonSecurityConfig) {
        return fromJSONString(jsonSecurityConfig,null);
    }

    /**
     * Starts each setting from a default, overlays six values from the current config, then
     * overlays whatever the JSON holds. Only security, virtual-directory security, SSL, HTTP, auth
     * mode and HSTS come from the current config, plus protocols and ciphers when their keys are
     * absent; stores, portal properties, IPs, role and function come only from the JSON.
     */
    public static SecurityConfig fromJSONString(String jsonSecurityConfig, SecurityConfig currentSecurityConfig) {
        JSONObject sc = new JSONObject(jsonSecurityConfig);
        boolean isSecurityEnabled = false;
        AuthenticationMode authMode = null;
        AuthenticationTier authTier = null;
        IdentityStoreConfig userStoreConfig = null;
        IdentityStoreConfig roleStoreConfig = null;
        TokenManagerConfig tokenManagerConfig = null;
        boolean virtualDirsSecurityEnabled = false;
        JSONObject portalProperties = null;
        boolean sslEnabled= false;
        boolean hstsEnabled = false;
        boolean httpEnabled= false;
        String httpsProtocols= "";
        String cipherSuites = "";
        String[] allowedAdminAccessIPs = null;
        boolean allowDirectAccess = true;
        ServerRole serverRole = null;
        String serverFunction = null;
        // Copies the fields directly rather than through the getters, so they carry over exactly
        // as the current config holds them.
        if(currentSecurityConfig!= null)
        {
            isSecurityEnabled = currentSecurityConfig.isSecurityEnabled();
            virtualDirsSecurityEnabled = currentSecurityConfig.virtualDirsSecurityEnabled;
            sslEnabled = currentSecurityConfig.isSslEnabled();
            httpEnabled = currentSecurityConfig.isHttpEnabled();
            authMode = currentSecurityConfig.getAuthMode();
            hstsEnabled = currentSecurityConfig.isHstsEnabled();
        }

        if (sc.has(STRINGS[6])) {
            isSecurityEnabled = sc.getBoolean(STRINGS[33]);
        }
        if (sc.has(STRINGS[17])) {
            authMode = AuthenticationMode.valueOf((sc.getString(STRINGS[27])));
        }
        if (sc.has(STRINGS[23])) {
            authTier = AuthenticationTier.valueOf((sc.getString(STRINGS[18])));
        }

        if (sc.has(STRINGS[21])) {
            userStoreConfig = IdentityStoreConfig.fromJSONString(sc.getJSONObject(STRINGS[32]).toString());
        }
        if (sc.has(STRINGS[20])) {
            roleStoreConfig = IdentityStoreConfig.fromJSONString(sc.getJSONObject(STRINGS[16]).toString());
        }

        if (sc.has(STRINGS[5])) {
            tokenManagerConfig = TokenManagerConfig.fromJSONString(sc.getJSONObject(STRINGS[11]).toString());
        }

        if(sc.has(STRINGS[24]))
        {
            virtualDirsSecurityEnabled = sc.getBoolean(STRINGS[22]);
        }
        if(sc.has(STRINGS[13]))
        {
            portalProperties = sc.getJSONObject(STRINGS[26]);
        }

        if (sc.has(STRINGS[19])) {
            sslEnabled = sc.getBoolean(STRINGS[3]);
        }
        // The fallback goes through the getter, so a value inherited from the current config
        // arrives trimmed, while a value from the JSON is kept untrimmed.
        if(sc.has(STRINGS[29]))
        {
            httpsProtocols= sc.getString(STRINGS[30]);
        }else if(currentSecurityConfig!=null){
            httpsProtocols = currentSecurityConfig.getHttpsProtocols();
        }
        if(sc.has(STRINGS[4]))
        {
            cipherSuites= sc.getString(STRINGS[15]);
        }else if(currentSecurityConfig!=null){
            cipherSuites = currentSecurityConfig.getCipherSuites();
        }
        if (sc.has(STRINGS[1])) {
            httpEnabled = sc.getBoolean(STRINGS[7]);
        }
        if (sc.has(STRINGS[8])) {
            hstsEnabled = sc.getBoolean(STRINGS[28]);
        }
        // Checked after merging, so the two flags may come from different sources. For example, if
        // the current config has HTTP on and the JSON only turns HSTS on, httpEnabled is true and
        // hstsEnabled is true, and the method throws.
        if ( httpEnabled && hstsEnabled) {
            throw new RuntimeException(STRINGS[9]);
        }
        // Copies the array entry by entry with getString. An empty JSON array gives a zero-length
        // array, which toJSON later omits.
        if(sc.has(STRINGS[12])) {
            JSONArray ips = sc.getJSONArray(STRINGS[31]);
            allowedAdminAccessIPs = new String[ips.length()];
            for (int i = 0; i < ips.length(); i++) {
                allowedAdminAccessIPs[i] = ips.getString(i);
            }
        }
        if (sc.has(STRINGS[10])) {
            allowDirectAccess = sc.getBoolean(STRINGS[14]);
        }
        if (sc.has(STRINGS[0])) {
            serverRole = ServerRole.valueOf(sc.getString(STRINGS[34]));
        }
        if (sc.has(STRINGS[2])) {
            serverFunction =sc.getString(STRINGS[25]);
        }
        // Setter order matters here: setPortalProperties may promote a standalone role to
        // federated, and the explicit role below is applied afterwards, so a role in the JSON
        // overrides that promotion.
        SecurityConfig config = new SecurityConfig();
        config.setIsSecurityEnabled(isSecurityEnabled);
        config.setAuthTier(authTier);
        config.setUserStoreConfig(userStoreConfig);
        config.setRoleStoreConfig(roleStoreConfig);
        config.setAllowedAdminAccessIPs(allowedAdminAccessIPs);
        config.setVirtualDirsSecurityEnabled(virtualDirsSecurityEnabled);
        config.setSslEnabled(sslEnabled);
        config.setHttpEnabled(httpEnabled);
        config.setPortalProperties(portalProperties);
        config.setAllowDirectAccess(allowDirectAccess);
        // With no role in the JSON, the new instance keeps its standalone default or the federated
        // role set by setPortalProperties.
        if (serverRole != null) {
            config.setServerRole(serverRole);
        }
        config.setServerFunction(serverFunction);
        config.setHttpsProtocols(httpsProtocols);
        config.setHstsEnabled(hstsEnabled);
        config.setCipherSuites(cipherSuites);
        return config;
    }


    public String[] getAllowedAdminAccessIPs() {
        return allowedAdminAccessIPs;

    }

    /**
     * Returns null for a null array and empty text for a zero-length array. Otherwise it appends
     * the entries in order, using one literal before the first entry and another before each later
     * entry.
     */
    public String getAllowedAdminAccessIPsAsString() {
        if(allowedAdminAccessIPs == null)
        {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < allowedAdminAccessIPs.length; i++) {
            builder.append( ((i>0)?"":"")+allowedAdminAccessIPs[i]);
        }
        return builder.toString();
    }

    public void setAllowedAdminAccessIPs(String[] allowedAdminAccessIPRegx) {
            this.allowedAdminAccessIPs = allowedAdminAccessIPRegx;
    }
    /**
     * The three branches cover every combination of the two flags, so the starting value is always
     * replaced. SSL off gives entry 56 regardless of HTTP, SSL with HTTP gives entry 53, and SSL
     * without HTTP gives entry 54.
     */
    public String getProtocol()
    {
        String protocol = STRINGS[55];
        if(!sslEnabled)
        {
            protocol = STRINGS[56];
        }
        else if(sslEnabled && httpEnabled)
        {
            protocol = STRINGS[53];
        }
        else if(sslEnabled && !httpEnabled)
        {
            protocol = STRINGS[54];
        }

        return protocol;
    }

    /**
     * Trims on read and keeps the stored value untouched, so toJSON and this getter can return
     * different text for the same field.
     */
    public String getHttpsProtocols() {
        return (httpsProtocols != null) ? httpsProtocols.trim() : null;
    }

    public void setHttpsProtocols(String httpsProtocols) {
        this.httpsProtocols = httpsProtocols;
    }

    /**
     * Trims on read, like getHttpsProtocols; a null field returns null.
     */
    public String getCipherSuites() {
        return (cipherSuites != null) ? cipherSuites.trim() : null;
    }

    public void setCipherSuites(String cipherSuites) {
        this.cipherSuites = cipherSuites;
    }
    
    public boolean isHstsEnabled() {
        return hstsEnabled;
    }

    /**
     * This setter does not check HSTS against httpEnabled; only fromJSONString rejects the two
     * being on together.
     */
    public void setHstsEnabled(boolean hstsEnabled) {
        this.hstsEnabled = hstsEnabled;
    }
}
