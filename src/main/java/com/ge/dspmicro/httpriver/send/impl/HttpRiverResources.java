/*
 * Supplies message strings from one lazily created shared instance that loads the resource bundle
 * once. Lookups fall back to returning the key itself when the bundle or the key is missing,
 * logging the cause, and the varargs overload fills placeholders with MessageFormat.
 */
package com.ge.dspmicro.httpriver.send.impl;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpRiverResources {
	private static final String BUNDLE = "HttpRiverResources";

	private static Logger _logger = LoggerFactory.getLogger(HttpRiverResources.class);

	private static HttpRiverResources _resource;

	private ResourceBundle resources;

	protected HttpRiverResources() {
		try {
			resources = ResourceBundle.getBundle(BUNDLE);
		}
		catch (MissingResourceException ee) {
			_logger.error("Missing Resource Bundle " + BUNDLE, ee);
		}
	}

	public static HttpRiverResources getInstance() {
		if (_resource == null) {
			_resource = new HttpRiverResources();
		}
		return _resource;
	}

	public ResourceBundle getResourceBundle() {
		return this.resources;
	}

	public String getString(String key) {
		// This is null only when the constructor failed to load the bundle, so every lookup then
		// logs an error and returns the key.
		if (resources == null) {
			_logger.error("Missing Resource Bundle " + BUNDLE);
			return key;
		}

		try {
			return resources.getString(key);
		}
		catch (MissingResourceException ee) {
			_logger.warn("Missing resource key=" + key);
			return key;
		}
	}

	public String getString(String key, Object... arguments) {
		MessageFormat formatter = new MessageFormat(getString(key));
		return formatter.format(arguments);
	}

}
