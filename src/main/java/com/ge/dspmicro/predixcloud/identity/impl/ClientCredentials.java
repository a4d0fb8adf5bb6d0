/*
 * Holds a client id and secret with chainable setters; setClientSecret keeps its own copy of the
 * array, so passing null throws NullPointerException.
 */
package com.ge.dspmicro.predixcloud.identity.impl;

import java.util.Arrays;

public class ClientCredentials {
	private String clientId;
	private char[] clientSecret;

	public String getClientId() {
		return clientId;
	}

	public ClientCredentials setClientId(String clientId) {
		this.clientId = clientId;
		return this;
	}

	public char[] getClientSecret() {
		return clientSecret;
	}

	public ClientCredentials setClientSecret(char[] clientSecret) {
		this.clientSecret = Arrays.copyOf(clientSecret, clientSecret.length);
		return this;
	}
}
