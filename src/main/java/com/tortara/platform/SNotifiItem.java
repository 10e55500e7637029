package com.tortara.platform;

class SNotifiItem {

	/** time */
	long lwhen;
	/** notification id */
	int nid;
	/** notification content */
	String snotitext;

	String toStr() {

		// Stored as "nid|lwhen|text", where lwhen is absolute epoch milliseconds.
		return String.format("%d|%d|%s", nid, lwhen, snotitext);
	}
}
