// Stand-in for the platform's device API: only the members that the identity bundle calls.
package com.ge.dspmicro.device.api;

public class PredixCloudIdentityException extends Exception {
	private static final long serialVersionUID = 1L;
	public PredixCloudIdentityException(String message) {
		super(message);
	}
	public PredixCloudIdentityException(String message, Throwable cause) {
		super(message, cause);
	}
}
