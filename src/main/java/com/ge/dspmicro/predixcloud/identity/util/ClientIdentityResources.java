/*
 * Loads the ClientIdentityResources message bundle once and looks up messages by key, returning
 * the key itself when a message cannot be found.
 */
package com.ge.dspmicro.predixcloud.identity.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientIdentityResources {
  private static final String BUNDLE = "ClientIdentityResources";
  private static Logger _logger = LoggerFactory.getLogger(ClientIdentityResources.class);
  private static ClientIdentityResources _resource;
  private ResourceBundle resources;

  protected ClientIdentityResources() {
    try {
      resources = ResourceBundle.getBundle(BUNDLE);
    } catch (MissingResourceException ee) {
      _logger.error("Missing Resource Bundle " + BUNDLE, ee);
    }
  }
  
  /**
   * Created lazily on the first call; later calls return the same instance.
   */
  public static ClientIdentityResources getInstance() {
    if(_resource == null) _resource = new ClientIdentityResources();
    return _resource;
  }
  
  public ResourceBundle getResourceBundle() {
    return resources;
  }

  /**
   * Falls back to the key when the bundle or the key is missing, so a message degrades to its key
   * instead of failing.
   */
  public String getString(String key) {
    if(resources == null) {
      _logger.error("Missing Resource Bundle " + BUNDLE);
      return key;
    }
    try {
      return resources.getString(key);
    } catch (MissingResourceException ee) {
      _logger.warn("Missing resource key=" + key);
      return key;
    }
  }
  
  /**
   * Uses the looked-up text as a MessageFormat pattern, so "{0}" is replaced by the first
   * argument's string form.
   */
  public String getString(String key, Object... args) {
    MessageFormat formatter = new MessageFormat(getString(key));
    return formatter.format(args);
  }
}
