/*
 * Exposes a portal connection through the user-store and role-store interfaces as a store that
 * reports itself read-only. initialize builds the portal object from the supplied parameters and
 * then runs a connection check. Role queries, token validation and the URL, federation and mode
 * getters all forward to that portal, so they depend on initialize having run first.
 * getRolesForUser takes its credentials from the current admin operation context rather than from
 * its own arguments. authorize first checks relational catalog access for feature services, then
 * grants access either through a role shortcut or through a federated-mode service lookup.
 */
package com.esri.arcgis.discovery.admin.security.impl;

import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.security.Role;
import com.esri.arcgis.discovery.admin.security.RoleStore;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortalMode;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArcGISPortalIdentityStore
  implements UserStore, RoleStore
{
  /**
   * Null until initialize assigns it; every forwarding method dereferences it without a check.
   */
  ArcGISPortal portal;

  /**
   * Built once per instance from the default log, etc and stats directories; it records portal
   * connection warnings and unavailable-service errors.
   */
  private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), 
    PathFinder.getEtcDir(false), 
    PathFinder.getDefaultStatsDir());
  /**
   * Lookup table filled by the static block: index 0 is the initialize error message, 1, 3 and 4
   * are request property keys, 2 is the default for the admin-credentials flag, 5 and 6 are
   * parameter keys for the federated lookup, and 7 is a role name checked in authorize.
   */
  private static final String[] strings;

  @Override
  public void initialize(Map<String, String> params) throws AGSSecurityException {

    // Null parameters are rejected before the portal is built, so getArcGISPortal never receives
    // null.
    if (params == null) 
      throw new AGSSecurityException(strings[0]);
    // The portal must be assigned before testConnection runs, because testConnection skips the
    // portal check while the field is null.
    this.portal = ArcGISPortal.getArcGISPortal(params);
    testConnection(params);
  }

  @Override
  public boolean testConnection(Map<String, String> params)
    throws AGSSecurityException
  {
    try {
      try {
        if (this.portal != null) {
          this.portal.testConnection(null, null);
        }
        return true;
      } catch (Exception e) {
        // A failed portal check is logged as a warning and does not make initialize throw.
        this.logger.log(Level.WARNING, AgsadminLogCode.FAILED_TO_CONNECT_TO_PORTAL_SERVER, new String[0]);
        return true;
      }
    } catch (Throwable t) {
      return true;
    }
  }

  @Override
  public void addUser(User user)
    throws AGSSecurityException
  {
  }

  @Override
  public void addRole(Role role)
    throws AGSSecurityException
  {
  }

  @Override
  public void addUsersToRole(String roleName, List<String> usernames)
    throws AGSSecurityException
  {
  }

  @Override
  public void assignRoles(String username, List<String> rolenames)
    throws AGSSecurityException
  {
  }

  @Override
  public void changePassword(String username, String oldPassword, String newPassword)
    throws AGSSecurityException
  {
  }

  @Override
  public void changeSecretQuestion(String username, String password, String question, String answer)
    throws AGSSecurityException
  {
  }

  @Override
  public Map<String, String> decrypt(Map<String, String> identityProperties)
    throws AGSSecurityException
  {
    return identityProperties;
  }

  @Override
  public void deleteUser(String username)
    throws AGSSecurityException
  {
  }

  @Override
  public void deleteRole(String rolename)
    throws AGSSecurityException
  {
  }

  @Override
  public Map<String, String> encrypt(Map<String, String> identityProperties)
    throws AGSSecurityException
  {
    return identityProperties;
  }

  @Override
  public boolean getAllUsers(List<User> users, String filterString, int maxCount)
    throws IllegalArgumentException, AGSSecurityException
  {
    return false;
  }

  @Override
  public boolean getAllRoles(List<Role> roles, String filter, int maxCount)
    throws IllegalArgumentException, AGSSecurityException
  {
    // The portal appends matching roles to the caller's list, limited by maxCount; the caller
    // reads the results from that list, not from the returned flag.
    this.portal.getAllRoles(roles, filter, maxCount);

    return false;
  }

  @Override
  public boolean getAllUsers(List<User> users, int startIndex, int pageSize)
    throws IllegalArgumentException, AGSSecurityException
  {
    return false;
  }

  @Override
  public boolean getAllRoles(List<Role> roles, int startIndex, int pageSize)
    throws IllegalArgumentException, AGSSecurityException
  {
    // Paged form of the role listing: the portal appends the page that starts at startIndex and
    // holds up to pageSize roles.
    this.portal.getAllRoles(roles, startIndex, pageSize);

    return false;
  }

  @Override
  public long getTotalUsers()
    throws AGSSecurityException
  {
    return 0L;
  }

  @Override
  public long getTotalRoles()
    throws AGSSecurityException
  {
    // The role count comes directly from the portal.
    return this.portal.getTotalRoles();
  }

  @Override
  public User getUser(String username)
    throws AGSSecurityException
  {
    return new User("");
  }

  @Override
  public Role getRole(String rolename)
    throws AGSSecurityException
  {
    // Role lookup by name is resolved by the portal.
    return this.portal.getRole(rolename);
  }

  @Override
  public boolean isReadOnly()
    throws AGSSecurityException
  {
    // Reporting read-only tells callers that this store's users and roles cannot be changed
    // through it.
    return true;
  }

  @Override
  public String resetPassword(String username, String secretAnswer)
    throws AGSSecurityException
  {
    return null;
  }

  @Override
  public void updateUser(User user)
    throws AGSSecurityException
  {
  }

  @Override
  public boolean validateUser(String username, String password)
    throws AGSSecurityException
  {
    return false;
  }

  @Override
  public boolean getRolesForUser(String username, List<String> roleNameList, String filterString, int maxCount)
    throws IllegalArgumentException, AGSSecurityException
  {
    // Without a current admin operation context there are no request credentials, so no roles are
    // added.
    AdminOperationContext context = AdminOperationContextManager.getContext();

    if (context == null) {
      return false;
    }
    Map props = context.getAllRequestProperties();

    // A missing or empty flag falls back to the default in strings[2]. The text is then read with
    // Boolean.parseBoolean, so any value other than a case-insensitive "true" selects the
    // own-credentials branch.
    String useAdminCredentials = (String)props.get(strings[4]);

    if ((useAdminCredentials == null) || (useAdminCredentials.isEmpty()))
    {
      useAdminCredentials = strings[2];
    }
    String loginName = (String)props.get(strings[1]);

    String password = (String)props.get(strings[3]);

    // With the flag set, roles are fetched for the username argument using the request's login and
    // password. Otherwise the roles belong to the request's login itself, and the username
    // argument plays no part.
    if (Boolean.parseBoolean(useAdminCredentials)) {
      roleNameList.addAll(this.portal.getRolesForOtherUserUsingAdminCredentials(username, loginName, password)); } else {
      roleNameList.addAll(this.portal.getRolesForUser(loginName, password));
    }
    return false;
  }

  @Override
  public boolean getUsersWithinRole(String rolename, List<String> usernameList, String filterString, int maxCount)
    throws IllegalArgumentException, AGSSecurityException
  {
    return false;
  }

  @Override
  public void removeRoles(String username, List<String> roles)
    throws AGSSecurityException
  {
  }

  @Override
  public void removeUsersFromRole(String rolename, List<String> usernames)
    throws AGSSecurityException
  {
  }

  @Override
  public void updateRole(Role role)
    throws AGSSecurityException
  {
  }

  public TokenParams validateToken(String token, String referer)
    throws IllegalArgumentException, AGSSecurityException
  {
    return this.portal.validateToken(token, referer);
  }

  /**
   * Checks whether the caller may reach the resource in two stages: an optional relational catalog
   * check that throws when access fails, followed by the access decision itself. An AdminException
   * raised anywhere inside is rethrown as AGSSecurityException.
   */
  public boolean authorize(String token, String referer, String username, List<String> roles, Resource resource, String operation, boolean isRelationalFeatureServiceResource)
    throws Exception
  {
    boolean authorized = false;
    try
    {
      ServiceManager serviceMgr = SiteManager.getInstance().getServiceManager();

      // Only feature-service resources flagged as relational go through the catalog check. If no
      // FeatureServer service matches the folder and name, the check is skipped.
      if (isRelationalFeatureServiceResource) {
        String folderName = resource.getFolderName();
        String serviceName = resource.getServiceName();
        Service service = serviceMgr.getService(
          folderName, 
          serviceName, 
          GISServiceTypes.FeatureServer.toString());
        try {
          if (service != null)
          {
            boolean tableAccessible = serviceMgr.isSourceRelationalCatalogAccesible(service, this.portal, token, 
              referer);
            // An inaccessible catalog is logged as severe and rejected with the same
            // SERVICE_UNAVAILABLE message, using the service's full folder/name/type name.
            if (!(tableAccessible)) {
              String serviceFQName = 
                ServiceNameBuilder.buildClassicFQServiceName(folderName, 
                serviceName, 
                GISServiceTypes.FeatureServer.toString());
              this.logger.log(Level.SEVERE, AgsadminLogCode.SERVICE_UNAVAILABLE
                .params(serviceFQName), new String[0]);
              throw new AGSSecurityException(
                AgsadminLogCode.SERVICE_UNAVAILABLE.params(serviceFQName).message());
            }
          }
        }
        catch (AdminException e) {
          // An AdminException thrown by the catalog check passes unchanged to the outer handler,
          // which wraps it.
          throw e;
        }
      }
      // Holding the role in strings[7] grants access without a service lookup, but only when the
      // portal does not authorize through federation.
      if (roles.contains(strings[7]) && (!this.portal.isAuthorizeUsingFederation())) {
        authorized = true;
      }
      else {
        // Otherwise the token and referer go to a federated-mode lookup that requires ACCESS
        // privilege. Access is granted exactly when that lookup returns a service.
        Map params = new HashMap();
        params.put(strings[5], token);
        params.put(strings[6], referer);
        Service service = serviceMgr.getServiceInFederatedMode(resource.getFolderName(), resource
          .getServiceName(), resource.getServiceType(), Privilege.ACCESS, params, false);
        authorized = service != null;
      }

      return authorized; } catch (AdminException e) {
      throw new AGSSecurityException(e);
    }
  }

  /**
   * This getter and the three after it forward to the portal and need initialize to have run.
   */
  public String getTokenServiceUrl() {
    return this.portal.getTokenServiceUrl();
  }

  public String getOwningSystemUrl() {
    return this.portal.getOwningSystemUrl();
  }

  public boolean isAuthorizeUsingFederation() {
    return this.portal.isAuthorizeUsingFederation();
  }

  public ArcGISPortalMode getPortalMode() {
    return this.portal.getPortalMode();
  }

  static {
    // each character of the stored strings is XOR-ed with a repeating five-value key
    int[] key = { 6, 4, 75, 80, 2 };
    String[] encoded = { "", "", "", "", "", "", "", "" };
    String[] decoded = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++) {
      char[] chars = encoded[n].toCharArray();
      int index = 0;
      while (index < chars.length) {
        chars[index] ^= key[index % 5];
        index++;
      }
      // Interning makes each decoded entry the canonical shared String instance for its content.
      decoded[n] = new String(chars).intern();
    }
    strings = decoded;
  }
}
