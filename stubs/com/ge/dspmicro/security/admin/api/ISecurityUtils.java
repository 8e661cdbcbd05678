/*
 * Stand-in for the Predix Machine platform API (GE, not served by any registry):
 * only the members that this bundle and the stand-ins in stubs/ call.
 */
package com.ge.dspmicro.security.admin.api;

public interface ISecurityUtils {
	/**
	 * Binds the configuration with the given PID to the bundle at the given location.
	 */
	void bindConfigurationToBundle(String pid, String bundleLocation);
}
