/*
 * Stores secure time in seconds, the elapsed-realtime tick in milliseconds, and an owner.
 */
package com.welmelix.widevinelibrary;

class TickRecord {
	
	public String owner = "";

	public long secureTime;

	public long tickCount;
	
}
