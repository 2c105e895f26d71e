/*
 * Wraps a parent ResourceBundle and adds alias keys that point at the parent's keys, registered
 * with calls such as alias("GAS").to("gas.label"). A lookup of "GAS" then returns the parent's
 * value for "gas.label". If the parent lacks "gas.label", the target key itself is returned.
 */
package org.pelviria.roastingintelligence.util;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.collections4.iterators.EnumerationIterator;
import org.apache.commons.collections4.iterators.IteratorChain;
import org.apache.commons.collections4.iterators.IteratorEnumeration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class AliasResourceBundle extends ResourceBundle {

	private static final Log _log = LogFactory.getLog(AliasResourceBundle.class);

	private final Map<String, String> _aliases = new HashMap<>();

	public AliasResourceBundle(ResourceBundle parent) {
	    setParent(parent);
	}

	@Override
	protected Object handleGetObject(String key) {
	    if (_aliases.containsKey(key)) {
	        String targetKey = _aliases.get(key);

	        // An aliased key is resolved only through the parent, so registering an alias never
	        // adds a text of its own.
	        if (parent.containsKey(targetKey)) {
	            return parent.getObject(targetKey);
			} else {
				if (_log.isTraceEnabled()) {
					_log.trace(String.format("Missing key %s for alias %s", targetKey, key));
				}
				return targetKey;
			}
	    } else {
	        // Returning null lets ResourceBundle fall back to the parent with the original key, so
	        // non-aliased keys still resolve.
	        return null;
	    }
	}

	@Override
	public Enumeration<String> getKeys() {
	    Iterator<String> it = _aliases.keySet().iterator();
	    if (parent != null) {
	        // Alias keys come first, followed by the parent's keys; a key that is both an alias
	        // and a parent key appears twice.
	        it = new IteratorChain(it, new EnumerationIterator(parent.getKeys()));
	    }
	    return new IteratorEnumeration(it);
	}

	public Alias alias(String alias) {
	    return new Alias(alias);
	}

	public Alias alias(Enum<?> e) {
	    return new Alias(e.name());
	}

	/**
	 * The inner class writes into the enclosing bundle's map, and calling to() again for the same
	 * alias replaces the earlier target.
	 */
	public final class Alias {
		private final String _alias;

		private Alias(String alias) {
			if (null == alias) {
				throw new NullPointerException();
			}
			_alias = alias;
		}

		public void to(String target) {
			if (null == target) {
				throw new NullPointerException();
			}
			_aliases.put(_alias, target);
		}
	}
}
