// Stand-in for the platform's security service: encrypts configuration properties with AES under
// a key that it creates once in its bundle's data area.
package com.ge.dspmicro.security.admin.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.security.admin.api.ISecurityUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Dictionary;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;

@Component
public class SecurityUtils implements ISecurityUtils {
	// Marks an encrypted value, so that it is never encrypted twice.
	private static final String MARK = "{aes}";
	private ConfigurationAdmin configAdmin;
	private SecretKeySpec secretKey;

	@Activate
	public void activate(ComponentContext ctx) throws IOException {
		File file = ctx.getBundleContext().getDataFile("aes.key");
		if (!file.exists()) {
			byte[] bytes = new byte[16];
			new SecureRandom().nextBytes(bytes);
			Files.write(file.toPath(), bytes);
		}
		secretKey = new SecretKeySpec(Files.readAllBytes(file.toPath()), "AES");
	}

	@Reference
	public void setConfigAdmin(ConfigurationAdmin configAdmin) {
		this.configAdmin = configAdmin;
	}

	@Override
	public void bindConfigurationToBundle(String pid, String bundleLocation) {
		try {
			configAdmin.getConfiguration(pid, null).setBundleLocation(bundleLocation);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void encryptConfigProperty(String pid, String key) {
		try {
			Configuration config = configAdmin.getConfiguration(pid, null);
			Dictionary<String, Object> props = config.getProperties();
			Object value = (props == null) ? null : props.get(key);
			if (!(value instanceof String) || ((String) value).isEmpty() || ((String) value).startsWith(MARK))
				return;
			byte[] iv = new byte[12];
			new SecureRandom().nextBytes(iv);
			byte[] secret = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(((String) value).getBytes(StandardCharsets.UTF_8));
			// 12 bytes give 16 Base64 characters without padding.
			props.put(key, MARK + Base64.getEncoder().encodeToString(iv) + Base64.getEncoder().encodeToString(secret));
			config.update(props);
		} catch (IOException | GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public char[] getDecryptedConfigProperty(String pid, String key) {
		try {
			Dictionary<String, Object> props = configAdmin.getConfiguration(pid, null).getProperties();
			Object value = (props == null) ? null : props.get(key);
			if (!(value instanceof String) || !((String) value).startsWith(MARK))
				return (value == null) ? null : value.toString().toCharArray();
			String stored = ((String) value).substring(MARK.length());
			byte[] iv = Base64.getDecoder().decode(stored.substring(0, 16));
			byte[] plain = cipher(Cipher.DECRYPT_MODE, iv).doFinal(Base64.getDecoder().decode(stored.substring(16)));
			return new String(plain, StandardCharsets.UTF_8).toCharArray();
		} catch (IOException | GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, secretKey, new GCMParameterSpec(128, iv));
		return cipher;
	}
}
