// Stand-in for the platform's device API: only the members that the identity bundle calls.
package com.ge.dspmicro.device.api;

import java.net.URL;

public interface IClientIdentity {
	void enroll(String accessToken) throws PredixCloudIdentityException;
	URL getOAuthTokenURL();
	String getClientId();
	char[] getClientSecret();
	boolean isEnrolled();
}
