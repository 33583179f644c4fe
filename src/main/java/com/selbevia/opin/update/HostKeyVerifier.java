package com.selbevia.opin.update;

import ch.ethz.ssh2.KnownHosts;
import ch.ethz.ssh2.ServerHostKeyVerifier;

import java.io.File;

import javax.swing.JOptionPane;

/**
 * OPINTool HostKeyVerifier.java
 *
 * Checks a controller's SSH host key against the user's known_hosts file, and asks the user
 * before trusting a key that is not known or has changed; a trusted key is added to the file.
 */
class HostKeyVerifier implements ServerHostKeyVerifier {

	/**
	 * The known hosts file, as OpenSSH keeps it
	 */
	static File KNOWN_HOSTS = new File(System.getProperty("user.home"), ".ssh/known_hosts");

	@Override
	public boolean verifyServerHostKey(String hostname, int port, String alg, byte[] key) throws Exception {
		KnownHosts known = new KnownHosts();
		if (KNOWN_HOSTS.exists()) {
			known.addHostkeys(KNOWN_HOSTS);
		}
		int result = known.verifyHostkey(hostname, alg, key);
		if (result == KnownHosts.HOSTKEY_IS_OK) {
			return true;
		}
		String prompt = (result == KnownHosts.HOSTKEY_HAS_CHANGED)
				? "WARNING: the host key of " + hostname + " has changed. Another host may be answering at its address."
				: "The host key of " + hostname + " is not known.";
		prompt += "\nIts " + alg + " fingerprint is " + KnownHosts.createHexFingerprint(alg, key) + ".\nTrust this key?";
		int n = JOptionPane.showConfirmDialog(null, prompt, "Host key for " + hostname,
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		if (n != JOptionPane.YES_OPTION) {
			return false;
		}
		KNOWN_HOSTS.getParentFile().mkdirs();
		KnownHosts.addHostkeyToFile(KNOWN_HOSTS, new String[] { hostname }, alg, key);
		return true;
	}
}
