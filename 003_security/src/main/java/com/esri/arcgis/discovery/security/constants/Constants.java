package com.esri.arcgis.discovery.security.constants;

public class Constants
{

	/**
	 * Constants for User Name
	 */
	public static final String USERNAME_CONST = "username"; //$NON-NLS-1$

	public static final String PASSWORD_CONST = "password"; //$NON-NLS-1$

	public static final String CLIENT_CONST = "client"; //$NON-NLS-1$

	public static final String CLIENT_ID_CONST = "clientid"; //$NON-NLS-1$

	public static final String USE_REQUEST_IP_CONST = "requestip"; //$NON-NLS-1$

	/**
	 * Is this a Token Request
	 */
	public static final String TOKEN_REQUEST = "gettoken"; //$NON-NLS-1$

	public static final String REQUEST_CONST = "request";//$NON-NLS-1$

	public static final String JS_CALLBACK_CONST = "callback";//$NON-NLS-1$

	/**
	 * Token Generated after authentication
	 */
	public static final String TOKEN_CONST = "token"; //$NON-NLS-1$

	public static final String IP_CONST = "";//$NON-NLS-1$

	public static final String EXPIRATION_CONST = "expiration"; //$NON-NLS-1$

	public static final String XFORWARD_HOST_CONST = "x-forwarded-host"; //$NON-NLS-1$

	public static final String XFORWARD_FOR_CONST = "x-forwarded-for"; //$NON-NLS-1$

	public static final String EXPIRATION_COOKIE_TOK = ""; //$NON-NLS-1$

	public static final String FORMAT = ""; //$NON-NLS-1$

	public static final String CONTENT_TYPE_PLAIN="text/plain;charset=utf-8"; //$NON-NLS-1$
	
	public static final String CONTENT_TYPE_HTML="text/html"; //$NON-NLS-1$
	
	/**
	 * Host Application Context Path
	 */
	public static final String SERVICE_CONTEXT = "/arcgis/tokens";//$NON-NLS-1$
	
	/**
	 * HttpServletResponse Status
	 */
	public static final int STATUS_INVALID_WEBADAPTOR_IP = 401;

	public static final int STATUS_INVALID_AUTH_TOKEN = 498;

	public static final int STATUS_AUTH_TOKEN_REQUIRED = 499;
	
	/**
	 * Cookie Data
	 */
	
	public static final String USER_ROLE_COOKIE = "userroles"; //$NON-NLS-1$

	public static final String USER_ROLES = "user_roles";//$NON-NLS-1$
	
	public static final String AUTHENTICATED = "Authenticated";//$NON-NLS-1$

	public static final String AUTHENTICATED_USER_NAME = "UserName";//$NON-NLS-1$

	/**
	 * Message Strings
	 */
	public static final String INVALID_TOKEN = "Invalid Token";//$NON-NLS-1$

	public static final String REQUIRED_TOKEN = "Token Required";//$NON-NLS-1$
	
	public static final String GENERATED_TOKEN = "generatedToken";//$NON-NLS-1$
	
	public static final String REMOTE_USER = "REMOTE_USER";//$NON-NLS-1$
	
	public static final String PUBLIC_KEY = "PUBLIC_KEY";//$NON-NLS-1$
	
	public static final String MODULUS = "MODULUS";//$NON-NLS-1$

	public static int sequence = 0;

}
