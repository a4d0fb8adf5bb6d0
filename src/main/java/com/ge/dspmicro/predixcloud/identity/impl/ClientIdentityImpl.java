/*
 * Runs an OAuth client identity as an OSGi component. modified turns the required configuration
 * into token and enrollment URLs and an enrolled flag, and registers this object as
 * IClientIdentity only while a token URL is set. enroll posts a bearer token to the enrollment
 * URL, parses the JSON reply into ClientCredentials and writes the id and secret back into the
 * component's configuration, where modified encrypts the secret. The getters serve the id from
 * config and the secret decrypted through ISecurityUtils, and refuse both until a client id is
 * configured.
 */
package com.ge.dspmicro.predixcloud.identity.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Modified;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.device.api.IClientIdentity;
import com.ge.dspmicro.device.api.PredixCloudIdentityException;
import com.ge.dspmicro.predixcloud.identity.util.ClientIdentityResources;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.security.metatype.MetaConfigurable;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Dictionary;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * provide is empty, so Declarative Services publishes no service; modified registers and
 * unregisters IClientIdentity itself, depending on whether a token URL is configured.
 */
@Component(immediate = true
	, name = ClientIdentityImpl.SERVICE_PID
	, designate = ClientIdentityImpl.Config.class
	, configurationPolicy = ConfigurationPolicy.require
	, provide = {})
public class ClientIdentityImpl implements IClientIdentity
{
  public static final String SERVICE_PID = "com.ge.dspmicro.predixcloud.identity";
  private static Logger _logger = LoggerFactory.getLogger(ClientIdentityImpl.class);
  private static final ClientIdentityResources _resources = ClientIdentityResources.getInstance();
  //REST APIs endpoints for token and client enrollment
  public static final String ENROLL_URL = SERVICE_PID + ".uaa.enroll.url";
  public static final String TOKEN_URL = SERVICE_PID + ".uaa.token.url";
  //Client OAuth credentials (empty if not yet enrolled)
  public static final String CLIENT_ID = SERVICE_PID + ".uaa.clientid";
  public static final String CLIENT_SECRET = SERVICE_PID + ".uaa.clientsecret";
  //Proxy configuration
  public static final String PROXY_HOST = SERVICE_PID + ".proxy.host";
  public static final String PROXY_PORT = SERVICE_PID + ".proxy.port";
  
  // Metatype description of the required configuration; ids are the property keys above, and empty
  // defaults mean "not set" rather than an error.
  @Meta.OCD(name = "%component.name")
  interface Config {
		@Meta.AD(deflt = "", description = "%enrollmentURL.description", name = "%enrollmentURL.name", id = ClientIdentityImpl.ENROLL_URL, required = true)
		String getEnrollUrl();
		@Meta.AD(deflt = "", description = "%tokenURL.description", name = "%tokenURL.name", id = ClientIdentityImpl.TOKEN_URL, required = true)
		String getTokenAuthUrl();

		@Meta.AD(deflt = "", description = "%clientId.description", name = "%clientId.name", id = ClientIdentityImpl.CLIENT_ID, required = false)
		String getClientId();
		@Meta.AD(deflt = "", description = "%clientSecret.description", name = "%clientSecret.name", id = ClientIdentityImpl.CLIENT_SECRET, required = false)
		String getClientSecret();

		@Meta.AD(description = "%proxyHost.description", name = "%proxyHost.name", id = ClientIdentityImpl.PROXY_HOST, required = false)
		String getProxyHost();
		/**
		 * Port 0 is the default and is passed unchanged to HttpHost when only a proxy host is
		 * given.
		 */
		@Meta.AD(deflt = "0", description = "%proxyPort.description", name = "%proxyPort.name", id = ClientIdentityImpl.PROXY_PORT, required = false, type = Meta.Type.Integer, min = "0", max = "65535")
		int getProxyPort();
	}

  private ISecurityUtils securityUtils;
  private Config config;
  private URL tokenAuthURL;
  private URL enrollURL;
  private HttpClient httpClient;
  private ConfigurationAdmin configAdmin;
  // Recomputed on every configuration change from whether a client id is present; the getters
  // check it.
  private boolean enrolled = false;
  // Non-null only while this object is registered as IClientIdentity; modified and deactivate use
  // it to avoid registering twice or unregistering twice.
  private ServiceRegistration<IClientIdentity> serviceReg;

  // Order matters: configuration is bound to this bundle first, modified then fills config, and
  // only after that can createHttpClient read the proxy settings from config.
  @Activate
  public void activate(ComponentContext ctx) throws ConfigurationException
  {
    securityUtils.bindConfigurationToBundle(ClientIdentityImpl.SERVICE_PID, ctx.getBundleContext().getBundle().getLocation());
    modified(ctx);
	this.httpClient = createHttpClient();
    if(_logger.isDebugEnabled()) _logger.debug("WebSocket Server Started");
  }

  @Modified
  public void modified(ComponentContext ctx) throws ConfigurationException
  {  
    // Runs before the properties are read, so a plain secret written by enroll is encrypted on its
    // next pass through here.
    securityUtils.encryptConfigProperty(ClientIdentityImpl.SERVICE_PID, ClientIdentityImpl.CLIENT_SECRET);
    config = (Config) MetaConfigurable.createConfigurable(Config.class, ctx.getProperties(), true);
    
    //Verify configuration is valid
    try {
    	String tokenAuthURLStr = config.getTokenAuthUrl(); 
    	// An empty or missing token URL yields null instead of an error, which later keeps the
    	// service unregistered.
    	tokenAuthURL = (tokenAuthURLStr == null || tokenAuthURLStr.isEmpty()) ? null : new URL(tokenAuthURLStr);
    } catch (MalformedURLException e) {
    	throw new ConfigurationException(TOKEN_URL, _resources.getString("ClientEnrollmentImpl.malformed_url", e));
    }
    try {
    	String enrollURLStr = config.getEnrollUrl(); 
    	// Same rule as the token URL: empty means not set, while a malformed value rejects the
    	// whole configuration.
    	enrollURL = (enrollURLStr == null || enrollURLStr.isEmpty()) ? null : new URL(enrollURLStr);
    } catch (Exception e) {
    	throw new ConfigurationException(ENROLL_URL, _resources.getString("ClientEnrollmentImpl.malformed_url"));
    }
    
    //OAuth configuration
	enrolled = !(config.getClientId() == null || config.getClientId().isEmpty());
	
	//Service registration
	if(tokenAuthURL != null) {
    	if(serviceReg == null) 
    		serviceReg = ctx.getBundleContext().registerService(IClientIdentity.class, this, null);
    } else if(serviceReg != null) {
    	try {
    		serviceReg.unregister();
    	} catch(IllegalStateException ee) {
    		_logger.warn(_resources.getString("ClientEnrollmentImpl.unregister_failed"));
    	}
    	serviceReg = null;
    }
  }

  @Deactivate
  public void deactivate(ComponentContext ctx)
  {
  	if(serviceReg != null) {
  		serviceReg.unregister();
  		serviceReg = null;
  	}
  	// Closes the client built at activation; closeQuietly swallows any close error so deactivation
  	// finishes.
  	HttpClientUtils.closeQuietly(httpClient);
    if(_logger.isDebugEnabled()) _logger.debug("Service Stopped");
  }
  
  @Reference
  public void setSecurityUtils(ISecurityUtils utils) {
  	this.securityUtils = utils;
  }
  @Reference
  public void setConfigAdmin(ConfigurationAdmin configurationAdmin) {
  	this.configAdmin = configurationAdmin;
  }

  // Fetches credentials first; only when that succeeds is the configuration updated, and
  // Configuration Admin then delivers the update to modified, which recomputes enrolled and
  // encrypts the stored secret.
  @Override
  public void enroll(String accessToken) throws PredixCloudIdentityException {
  	//Call enrollment API
  	ClientCredentials creds = fetchCredentials(accessToken);
  	//Update component configuration with enrollment results
  	try {
  		Configuration identityConfig = this.configAdmin.getConfiguration(SERVICE_PID);
  		Dictionary<String, Object> props = identityConfig.getProperties();
  		props.put(ClientIdentityImpl.CLIENT_ID, creds.getClientId());
  		// The secret is stored as a plain String here; modified encrypts it on the next
  		// configuration pass.
  		props.put(ClientIdentityImpl.CLIENT_SECRET, new String(creds.getClientSecret()));
  		identityConfig.update(props);
  	} catch(IOException e) {
  		throw new PredixCloudIdentityException(_resources.getString("ClientEnrollmentImpl.update_config_error"));
  	}
  }
  
  // Posts an empty request carrying the token as a Bearer header and expects status 200 with a
  // JSON body of clientId and clientSecret; any other status, for example 401, is turned into
  // PredixCloudIdentityException.
  private ClientCredentials fetchCredentials(String bearerToken) throws PredixCloudIdentityException {
    HttpResponse response = null;
    try {
      // Raised inside the try, but only IOException is caught, so this message reaches the caller
      // as thrown.
      if(enrollURL == null) throw new PredixCloudIdentityException(_resources.getString("ClientEnrollmentImpl.enroll_url_property_not_set"));
      HttpPost enrollRequest = new HttpPost(enrollURL.toString());
      enrollRequest.addHeader("Authorization", "Bearer " + bearerToken);
      response = this.httpClient.execute(enrollRequest);
    } catch(IOException ee) {
      throw new PredixCloudIdentityException(_resources.getString("ClientEnrollmentImpl.http_request_error"), ee);
    }
    //Check HTTP result
    if(response.getStatusLine().getStatusCode() != 200) {
      // Consuming the body hands the connection back to the pool, or refusals would exhaust it.
      EntityUtils.consumeQuietly(response.getEntity());
      throw new PredixCloudIdentityException(_resources.getString("ClientEnrollmentImpl.http_response_error"));
    }
    //Extract result
    try {
      // Jackson parse and mapping errors are IOException subtypes, so malformed JSON lands in the
      // same content_invalid error.
      return parseResponseBody (response.getEntity() );
    } catch(IOException ee) {
      throw new PredixCloudIdentityException(_resources.getString("ClientEnrollmentImpl.content_invalid"));
    }
  }

  //Create HTTP client, taking into account proxy configuration if set
  HttpClient createHttpClient() {
    HttpClientBuilder clientBuilder = HttpClients.custom();
    if(config.getProxyHost() != null && !config.getProxyHost().isEmpty())
      clientBuilder.setProxy(new HttpHost(config.getProxyHost(), config.getProxyPort()));
    return clientBuilder.build();
  }
  
  // Reads the whole body into a String, closing the stream even when copying fails, then maps it
  // onto ClientCredentials through its setters.
  private ClientCredentials parseResponseBody(HttpEntity entity) throws JsonParseException, JsonMappingException, IOException {
    InputStream contentStream = entity.getContent();
    StringWriter writer = new StringWriter();
	try {
		IOUtils.copy(contentStream, writer);
	} finally {
		contentStream.close();
	}
	String contentString = writer.toString();
    ObjectMapper mapper = new ObjectMapper();
    return mapper.readValue(contentString, ClientCredentials.class);
  }

  @Override
  public URL getOAuthTokenURL() {
    if(tokenAuthURL == null) throw new ClientIdentityServiceException(_resources.getString("ClientEnrollmentImpl.enroll_url_property_not_set"));
    return tokenAuthURL;
  }

  @Override
  public String getClientId() {
    checkEnrolledState();
    return config.getClientId();
  }
  
  @Override
  public char[] getClientSecret() {
    checkEnrolledState();
    return this.securityUtils.getDecryptedConfigProperty(SERVICE_PID, CLIENT_SECRET);
  }
  
  private void checkEnrolledState() {
    if(!enrolled) throw new ClientIdentityServiceException(_resources.getString("ClientEnrollmentImpl.client_not_enrolled"));
  }
  
  @Override
  public boolean isEnrolled() {
    return enrolled;
  }

}
