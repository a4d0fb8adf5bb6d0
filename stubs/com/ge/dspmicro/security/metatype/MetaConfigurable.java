// Stand-in for the platform's metatype helper: hands on to bnd's Configurable.
package com.ge.dspmicro.security.metatype;

import aQute.bnd.annotation.metatype.Configurable;
import aQute.bnd.annotation.metatype.Meta;

import java.lang.reflect.Method;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class MetaConfigurable {
	/**
	 * A proxy of the interface c whose getters read properties under their Meta.AD id. With
	 * useDefaults, a missing value takes its Meta.AD default.
	 */
	public static Object createConfigurable(Class<?> c, Dictionary<String, ?> properties, boolean useDefaults) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (Method m : c.getMethods()) {
			Meta.AD ad = m.getAnnotation(Meta.AD.class);
			if (useDefaults && ad != null && !Meta.NULL.equals(ad.deflt()))
				map.put(ad.id(), ad.deflt());
		}
		for (Enumeration<String> keys = properties.keys(); keys.hasMoreElements();) {
			String key = keys.nextElement();
			map.put(key, properties.get(key));
		}
		return Configurable.createConfigurable(c, map);
	}
}
