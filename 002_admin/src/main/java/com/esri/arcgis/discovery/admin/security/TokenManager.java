/*
 * Declares the token service: initialize takes the properties and both stores, generateToken turns
 * TokenParams into a Token, and validateToken maps a token string back to TokenParams or throws
 * InvalidTokenException.
 */
package com.esri.arcgis.discovery.admin.security;

import java.util.Map;

/** Issues and checks the site's tokens. */
public interface TokenManager {
	void initialize(Map<String, String> props, UserStore userStore, RoleStore roleStore) throws AGSSecurityException;

	Token generateToken(TokenParams params) throws AGSSecurityException;

	TokenParams validateToken(String token, RequestParams params) throws InvalidTokenException, AGSSecurityException;

	String encrypt(String plainText);

	String decrypt(String cipherText);
}
