package com.gd.magic.groovy;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the class names a UTF8 constant may name: the types in descriptors and signatures
 * ("(La/B;)V" gives "a.B"), and a whole string that looks like a class name, as Groovy keeps
 * class references in string literals ("a.B" or "a/B").
 */
public class DependencyClassNameExtractor {

	private static final Pattern TYPE = Pattern.compile("L([\\w$/]+)[;<]");
	private static final Pattern NAME = Pattern.compile("[\\w$]+([./][\\w$]+)*");

	private final String _string;

	public DependencyClassNameExtractor(UTF8Constant constant) {
		this._string = constant.getString();
	}

	public Set extract() {
		Set<String> names = new HashSet<String>();
		Matcher m = TYPE.matcher(_string);
		while (m.find()) {
			names.add(m.group(1).replace('/', '.'));
		}
		if (NAME.matcher(_string).matches()) {
			names.add(_string.replace('/', '.'));
		}
		return names;
	}
}
