/*
 * Mutable pair of name and value strings, both defaulting to empty.
 */
package com.welmelix.widevinelibrary;

class StringPair {
	public String name = "";
	public String value = "";
}
