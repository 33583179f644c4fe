package com.selbevia.opin.update;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * OPINTool OPINResourceBundle.java
 *
 */
public class OPINResourceBundle {
	private PropertyResourceBundle bundle = null;
	
	/**
	 * Constructor obtains the resource keyed by the base argument and the locale argument
	 * @param base resource name, the suffix ".properties" is assumed.
	 * @param locale Locale for which the bundle is required
	 */
	public OPINResourceBundle(String base, Locale locale) {
		try {
			ResourceBundle b = ResourceBundle.getBundle(base, locale);
			// Only an exact PropertyResourceBundle is kept. A subclass, another bundle type or a
			// load failure leaves bundle null.
			if (b.getClass() == PropertyResourceBundle.class) {
				bundle = (PropertyResourceBundle) b;
			}
		} catch (Exception ex) {
			System.out.println("OPINDiscovery: Unable to open resource file (" + ex.getLocalizedMessage() + ").");
		}
	}
	
	/**
	 * Get a string resource from the bundle
	 * @param key the key identifying the required resource
	 * @return the string keyed by key, or key itself if no such string exists
	 */
	public String getString(String key) {
		// Defaults to the key itself, so a missing bundle or a missing key still shows readable
		// text.
		String string = key;
		if (bundle != null) {
			try {
				string = bundle.getString(key);
			} catch (Exception e) {
				System.out.println("OPINDiscovery: Missing resource (" + key + ").");
			}
		}
		return string;
	}
}
