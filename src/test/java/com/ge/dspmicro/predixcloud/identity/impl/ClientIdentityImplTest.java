/*
 * Tests ClientIdentityImpl against mocks of its platform services and a real HTTP server on a free
 * loopback port, which records each request and answers with a status and body that each test can
 * change. One Hashtable serves as both the component properties and the Configuration properties,
 * and every Configuration.update re-enters modified() at once. So a test sees what the component
 * stores right away, and it steers the component only by editing props and calling the lifecycle
 * methods in their container order.
 */
package com.ge.dspmicro.predixcloud.identity.impl;

import static com.ge.dspmicro.predixcloud.identity.impl.ClientIdentityImpl.*;
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.device.api.IClientIdentity;
import com.ge.dspmicro.device.api.PredixCloudIdentityException;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.ComponentContext;

/**
 * Joins ClientIdentityImpl as SCR and Configuration Admin do: references bound, then activate(),
 * modified() on each configuration update, deactivate(). The enroll URL is a server on 127.0.0.1.
 */
public class ClientIdentityImplTest {
	/**
	 * Expected messages come from this bundle by key, so rewording a text keeps the tests passing,
	 * but renaming a key breaks them.
	 */
	private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("ClientIdentityResources");
	private static final String TOKEN = "http://127.0.0.1:1/token";
	private static final String CREDENTIALS = "{\"clientId\":\"device-1\",\"clientSecret\":\"s3cret\"}";
	private final ClientIdentityImpl identity = new ClientIdentityImpl();
	private final ISecurityUtils securityUtils = mock(ISecurityUtils.class);
	private final ComponentContext ctx = mock(ComponentContext.class, RETURNS_DEEP_STUBS);
	@SuppressWarnings("unchecked")
	private final ServiceRegistration<IClientIdentity> registration = mock(ServiceRegistration.class);
	private final Hashtable<String, Object> props = new Hashtable<String, Object>();
	private HttpServer server;
	private String enrollUrl;
	/**
	 * status and body are read on each request, so a test can change the server's answer between
	 * enroll calls.
	 */
	private int status = 200;
	private String body = CREDENTIALS;
	private String authorization;
	private String requestUri;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			authorization = exchange.getRequestHeaders().getFirst("Authorization");
			requestUri = exchange.getRequestURI().toString();
			// The length counts chars, and it equals the byte count only for ASCII bodies, which
			// all of these are.
			exchange.sendResponseHeaders(status, body.length());
			exchange.getResponseBody().write(body.getBytes());
			exchange.close();
		});
		server.start();
		enrollUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/enroll";

		when(ctx.getBundleContext().getBundle().getLocation()).thenReturn("file:identity.jar");
		// The stub and the later verify calls match only these exact arguments, with null service
		// properties.
		when(ctx.getBundleContext().registerService(IClientIdentity.class, identity, null)).thenReturn(registration);
		when(ctx.getProperties()).thenReturn(props);
		ConfigurationAdmin configAdmin = mock(ConfigurationAdmin.class);
		Configuration configuration = mock(Configuration.class);
		when(configAdmin.getConfiguration(SERVICE_PID)).thenReturn(configuration);
		when(configuration.getProperties()).thenReturn(props);
		// Configuration Admin hands an update on to modified().
		doAnswer(update -> {
			// Because this runs inside update(), enroll's write is re-read through modified()
			// before enroll returns.
			identity.modified(ctx);
			return null;
		}).when(configuration).update(props);
		identity.setSecurityUtils(securityUtils);
		identity.setConfigAdmin(configAdmin);
		// A valid token URL is the default so that activate succeeds; tests that need it unset
		// remove it first.
		props.put(TOKEN_URL, TOKEN);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Compares the exact localized text under key with the message of the exception that
	 * enroll("mytoken") throws.
	 */
	private void assertEnrollFails(String key) {
		assertEquals(MESSAGES.getString(key), assertThrows(PredixCloudIdentityException.class, () -> identity.enroll("mytoken")).getMessage());
	}

	@Test
	public void theServiceIsRegisteredWhileATokenUrlIsSet() throws Exception {
		// Fetched before activate; the deep stub hands out this same mock later.
		BundleContext bundleContext = ctx.getBundleContext();
		props.remove(TOKEN_URL);
		identity.activate(ctx);
		verify(securityUtils).bindConfigurationToBundle(SERVICE_PID, "file:identity.jar");
		verify(bundleContext, never()).registerService(IClientIdentity.class, identity, null);

		props.put(TOKEN_URL, TOKEN);
		identity.modified(ctx);
		verify(bundleContext).registerService(IClientIdentity.class, identity, null);
		assertEquals(new URL(TOKEN), identity.getOAuthTokenURL());

		// An empty token URL counts as unset and withdraws the registration.
		props.put(TOKEN_URL, "");
		identity.modified(ctx);
		verify(registration).unregister();
		props.put(TOKEN_URL, TOKEN);
		identity.modified(ctx);
		// Counts are cumulative: the registration at 104 plus this one.
		verify(bundleContext, times(2)).registerService(IClientIdentity.class, identity, null);

		identity.deactivate(ctx);
		// One unregister came at 109 and the other comes from deactivate.
		verify(registration, times(2)).unregister();
	}

	@Test
	public void aMalformedUrlIsRefused() {
		for (String key : new String[] {TOKEN_URL, ENROLL_URL}) {
			props.put(key, "no url");
			// The value is restored at 125, so each pass fails only on the key under test.
			ConfigurationException e = assertThrows(ConfigurationException.class, () -> identity.activate(ctx));
			assertEquals(key, e.getProperty());
			assertEquals(MESSAGES.getString("ClientEnrollmentImpl.malformed_url"), e.getReason());
			props.put(key, TOKEN);
		}
	}

	@Test
	public void enrollStoresTheCredentials() throws Exception {
		props.put(ENROLL_URL, enrollUrl);
		// The mocked security service encrypts nothing, so the plain secret stays in props and
		// must be stubbed for reading back.
		when(securityUtils.getDecryptedConfigProperty(SERVICE_PID, CLIENT_SECRET)).thenReturn("s3cret".toCharArray());
		identity.activate(ctx);
		identity.enroll("mytoken");

		assertEquals("Bearer mytoken", authorization);
		assertEquals("device-1", props.get(CLIENT_ID));
		assertEquals("s3cret", props.get(CLIENT_SECRET));
		// once on activation, once on the update
		verify(securityUtils, times(2)).encryptConfigProperty(SERVICE_PID, CLIENT_SECRET);
		assertTrue(identity.isEnrolled());
		assertEquals("device-1", identity.getClientId());
		assertArrayEquals("s3cret".toCharArray(), identity.getClientSecret());
	}

	// Three refusals leave the two pooled connections of the route free for later enrollments.
	@Test(timeout = 10000)
	public void failedEnrollmentsEndInExceptionsAndLeaveTheDeviceNotEnrolled() throws Exception {
		// No enroll URL is set yet, so the first refusal is the missing property.
		identity.activate(ctx);
		assertEnrollFails("ClientEnrollmentImpl.enroll_url_property_not_set");
		// No server listens on port 1, so the request itself fails.
		props.put(ENROLL_URL, "http://127.0.0.1:1/enroll");
		// Changed properties reach the component through modified(), as Configuration Admin would
		// deliver them.
		identity.modified(ctx);
		assertEnrollFails("ClientEnrollmentImpl.http_request_error");
		props.put(ENROLL_URL, enrollUrl);
		identity.modified(ctx);
		status = 401;
		for (int i = 0; i < 3; i++)
			assertEnrollFails("ClientEnrollmentImpl.http_response_error");
		status = 200;
		// A 200 answer whose JSON lacks the credential fields must still be refused.
		body = "{\"error\":\"unauthorized\"}";
		assertEnrollFails("ClientEnrollmentImpl.content_invalid");

		assertFalse(identity.isEnrolled());
		String notEnrolled = MESSAGES.getString("ClientEnrollmentImpl.client_not_enrolled");
		assertEquals(notEnrolled, assertThrows(ClientIdentityServiceException.class, identity::getClientId).getMessage());
		assertEquals(notEnrolled, assertThrows(ClientIdentityServiceException.class, identity::getClientSecret).getMessage());

		body = CREDENTIALS;
		// Succeeding after all the failures shows they left the component able to enroll; the
		// timeout turns a hang into a failure.
		identity.enroll("mytoken");
		assertTrue(identity.isEnrolled());
	}

	@Test
	public void enrollmentGoesThroughTheConfiguredProxy() throws Exception {
		// Only the proxy setting can reach the test server, because the enroll URL points at a
		// port with no listener.
		props.put(ENROLL_URL, "http://127.0.0.1:1/enroll");
		props.put(PROXY_HOST, "127.0.0.1");
		props.put(PROXY_PORT, String.valueOf(server.getAddress().getPort()));
		identity.activate(ctx);
		identity.enroll("mytoken");
		// A request sent through an HTTP proxy carries the absolute URL, so the server records the
		// full enroll address rather than just the path.
		assertEquals("http://127.0.0.1:1/enroll", requestUri);
		assertTrue(identity.isEnrolled());
	}

	@Test
	public void everyMetatypeLabelHasAText() throws Exception {
		Properties labels = new Properties();
		try (InputStream in = getClass().getResourceAsStream("/" + Config.class.getName() + ".properties")) {
			labels.load(in);
		}
		// The first character of the OCD name is dropped to get the key that is looked up in the
		// labels file.
		assertNotNull(labels.getProperty(Config.class.getAnnotation(Meta.OCD.class).name().substring(1)));
		for (Method method : Config.class.getMethods()) {
			Meta.AD ad = method.getAnnotation(Meta.AD.class);
			// The label's own name is the failure message, so a missing entry is named in the
			// report.
			assertNotNull(ad.name(), labels.getProperty(ad.name().substring(1)));
			assertNotNull(ad.description(), labels.getProperty(ad.description().substring(1)));
		}
	}
}
