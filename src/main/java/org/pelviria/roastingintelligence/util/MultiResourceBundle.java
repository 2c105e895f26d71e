/*
 * Combines several resource bundles into one that searches them in the order given.
 */
package org.pelviria.roastingintelligence.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Looks a key up in several bundles; the first bundle that has it answers.
 */
public class MultiResourceBundle extends ResourceBundle {

	private final ResourceBundle[] _bundles;

	public MultiResourceBundle(ResourceBundle... bundles) {
		_bundles = bundles;
	}

	@Override
	protected Object handleGetObject(String key) {
		// containsKey also looks in each bundle's parents, so an earlier bundle's parent entry
		// beats a later bundle's own.
		for (ResourceBundle bundle : _bundles) {
			if (bundle.containsKey(key)) {
				return bundle.getObject(key);
			}
		}
		// A null makes getObject try a parent if one is set, else throw MissingResourceException.
		return null;
	}

	@Override
	public Enumeration<String> getKeys() {
		// Each key is listed once, in the order first found.
		Set<String> keys = new LinkedHashSet<>();
		for (ResourceBundle bundle : _bundles) {
			keys.addAll(Collections.list(bundle.getKeys()));
		}
		return Collections.enumeration(keys);
	}
}
