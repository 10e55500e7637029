/*
 * Plain holder pairing a content string with an integer type.
 */
package com.tortara.platform;

class SsocialHandle {

	String scontent;
	int ntype;
}
