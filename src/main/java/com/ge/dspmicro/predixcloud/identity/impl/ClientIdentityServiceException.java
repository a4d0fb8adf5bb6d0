/*
 * Unchecked IllegalStateException subtype thrown when the identity service is not configured or
 * not enrolled.
 */
package com.ge.dspmicro.predixcloud.identity.impl;

public class ClientIdentityServiceException extends IllegalStateException {
	private static final long serialVersionUID = 1L;
	public ClientIdentityServiceException(String message, Throwable ex) {
		super(message, ex);
	}
	public ClientIdentityServiceException(String message) {
		super(message);
	}
}
