package com.gd.magic.i18n;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Keys of a bundle followed by the keys of its parent chain that the bundle does not hold itself.
 */
public class ResourceBundleEnumeration implements Enumeration<String> {

	private Set<String> set;

	private Iterator<String> iterator;

	private Enumeration<String> enumeration; // may remain null

	private String next = null;

	public ResourceBundleEnumeration(Set<String> set, Enumeration<String> enumeration) {
		this.set = set;
		this.iterator = set.iterator();
		this.enumeration = enumeration;
	}

	public boolean hasMoreElements() {
		if (next == null) {
			if (iterator.hasNext()) {
				next = iterator.next();
			} else if (enumeration != null) {
				// Parent keys shadowed by this bundle are skipped.
				while (next == null && enumeration.hasMoreElements()) {
					next = enumeration.nextElement();
					if (set.contains(next)) {
						next = null;
					}
				}
			}
		}
		return next != null;
	}

	public String nextElement() {
		if (hasMoreElements()) {
			String result = next;
			next = null;
			return result;
		}
		throw new NoSuchElementException();
	}
}
