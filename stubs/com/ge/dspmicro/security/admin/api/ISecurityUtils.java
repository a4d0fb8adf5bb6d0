// Stand-in for the platform's security API: only the members that the identity bundle calls.
package com.ge.dspmicro.security.admin.api;

public interface ISecurityUtils {
	void bindConfigurationToBundle(String pid, String bundleLocation);
	void encryptConfigProperty(String pid, String key);
	char[] getDecryptedConfigProperty(String pid, String key);
}
