/*
 * Notification id and text, rendered by toStr as "nid|text" in the default locale.
 */
package com.tortara.platform;

import java.util.Locale;

class SNotifiSaveItem {
	/** notification id */
	int nid;
	/** notification content */
	String snotitext;

	String toStr() {

		return String.format(Locale.getDefault(), "%d|%s", nid, snotitext);
	}
}
