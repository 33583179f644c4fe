/*
 * Supplies one fixed user name and password to any java.net authentication request.
 */
package com.selbevia.opin.update;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * OPINTool LocalAuthenticator.java
 *
 */
class LocalAuthenticator extends Authenticator {
	private String user;
	private String password;
	
	public LocalAuthenticator(String u, String p) {
		user = u;
		password = p;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		// A new char array is built from the stored password on every request.
		return new PasswordAuthentication(user,password.toCharArray());
	}
}
