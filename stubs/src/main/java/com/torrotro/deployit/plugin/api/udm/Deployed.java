/* Stand-in for the deploy product's plug-in API (not served): only the members that 006 calls. */
package com.torrotro.deployit.plugin.api.udm;

public interface Deployed extends ConfigurationItem {
}
