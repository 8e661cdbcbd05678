/*
 * Builds a river configuration from a string table: the constructor reads both property keys and
 * passes each value to its setter, which trims it. A missing or empty river name raises a
 * RiverException with a message from the shared resource bundle, while a missing or empty
 * destination host only logs a warning and leaves the host null.
 */
package com.ge.dspmicro.httpriver.send.impl;

import com.ge.dspmicro.httpriver.send.api.IHttpRiverConfig;
import com.ge.dspmicro.river.api.RiverException;

import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpRiverConfigImpl implements IHttpRiverConfig {
	protected static Logger _logger = LoggerFactory.getLogger(HttpRiverConfigImpl.class);

	private static HttpRiverResources _resources = HttpRiverResources.getInstance();

	private String riverName;
	private String destinationHost;
	
	public HttpRiverConfigImpl(Hashtable<String, String> config) {
		// The name is set first, so a missing name throws before the host is read.
		this.setRiverName(config.get(PROPKEY_RIVER_NAME));
		this.setDestinationHost(config.get(PROPKEY_DESTINATION_HOST));		
		
		if (_logger.isDebugEnabled()) {
			_logger.debug(this.toString());
		}
	}

	public String toString() {
		return "HttpRiver Config: \n" + "\t riverName=" + this.riverName +
								"\n\t destinationHost=" + this.destinationHost 
			   ;
	}

	@Override
	public String getName() {
		return this.riverName;
	}
	
	private void setRiverName(String riverName) {
		if (riverName == null || riverName.length() == 0) {
			String msg = _resources.getString("HttpRiverConfigImpl.config.empty", PROPKEY_RIVER_NAME);
			_logger.error(msg);
			throw new RiverException(msg);
		}
		// strip whitespace
		this.riverName = riverName.trim();
	}
	
	public String getDestinationHost() {
		return this.destinationHost;
	}
	
	protected void setDestinationHost(String destinationHost) {
		// A value of only spaces passes this check and is stored as an empty string after
		// trimming.
		if (destinationHost == null || destinationHost.length() == 0) {
			// key not set will cause a warning
			String msg = _resources.getString("HttpRiverConfigImpl.config.destinationHost.empty", PROPKEY_DESTINATION_HOST);
			_logger.warn(msg);		
		} else {
			// strip whitespace
			this.destinationHost = destinationHost.trim();
		}
	}

}
