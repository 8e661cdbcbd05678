/*
 * Declares the property keys for a river's name and destination host, and the getters that expose
 * their configured values.
 */
package com.ge.dspmicro.httpriver.send.api;

public interface IHttpRiverConfig {
	public static final String PROPKEY_RIVER_NAME = "com.ge.dspmicro.httpriver.send.river.name";
	public static final String PROPKEY_DESTINATION_HOST = "com.ge.dspmicro.httpriver.send.destination.host";

	public String getName();
	
	public String getDestinationHost();

}
