/*
 * Holds one account: a username fixed at construction, plus a settable password, secret question
 * and answer. It goes to out-of-process providers inside UserStoreRequest and comes back in
 * UserStoreResponse.
 */
package com.esri.arcgis.discovery.admin.security;

import java.io.Serializable;

/** A user of an identity store; it travels to out-of-process stores. */
public class User implements Serializable {
	/**
	 * A fixed version keeps both ends of that exchange agreeing on the serialized form.
	 */
	private static final long serialVersionUID = 1L;
	private final String username;
	private String password;
	private String secretQuestion;
	private String secretAnswer;

	public User(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setSecretQuestion(String secretQuestion) {
		this.secretQuestion = secretQuestion;
	}

	public void setSecretAnswer(String secretAnswer) {
		this.secretAnswer = secretAnswer;
	}
}
