/*
 * Stand-in for the Predix Machine platform API (GE, not served by any registry):
 * only the members that this bundle and the stand-ins in stubs/ call.
 */
package com.ge.dspmicro.validateroute.api;

import aQute.bnd.annotation.metatype.Meta;

import java.util.List;

/**
 * Describes one parameter that a ping of a route takes.
 */
public class ParameterDescription {
	private final String name;
	private final String caption;
	private final String description;
	private final boolean required;
	private final Meta.Type type;
	private List<Object> possibleValues;

	public ParameterDescription(String name, String caption, String description, boolean required, Meta.Type type) {
		this.name = name;
		this.caption = caption;
		this.description = description;
		this.required = required;
		this.type = type;
	}

	public void setPossibleValues(List<Object> possibleValues) {
		this.possibleValues = possibleValues;
	}

	@Override
	public String toString() {
		return name + " (" + caption + ", " + type + (required ? ", required" : "") + "): " + description
				+ "; possible values " + possibleValues;
	}
}
