package com.selbevia.opin.update;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * OPINTool PasswordManager.java
 *
 * Keeps each user's password once it was typed, and asks for it when none is kept.
 */
public class PasswordManager {

	private static PasswordManager instance;

	private Map<String, String> passwords = new HashMap<String, String>();

	private PasswordManager() {
	}

	public static synchronized PasswordManager getInstance() {
		if (instance == null) {
			instance = new PasswordManager();
		}
		return instance;
	}

	/**
	 * Get the password of a user, asking for it in a modal dialog when none is kept.
	 * @param user the user name
	 * @param ask true to ask even when a password is kept
	 * @return the password, empty when the dialog was cancelled
	 */
	public synchronized String getPassword(String user, boolean ask) {
		String password = passwords.get(user);
		if (password == null || ask) {
			JPasswordField field = new JPasswordField(20);
			int n = JOptionPane.showConfirmDialog(null, field, "Password for " + user,
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
			password = (n == JOptionPane.OK_OPTION) ? new String(field.getPassword()) : "";
			passwords.put(user, password);
		}
		return password;
	}

	/**
	 * Forget the password of a user, so that the next attempt asks again.
	 * @param user the user name
	 */
	public synchronized void clearPassword(String user) {
		passwords.remove(user);
	}
}
