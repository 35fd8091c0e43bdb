/*
 * Looks up one of six fixed Locales by its toString form, for example zh_TW for
 * TRADITIONAL_CHINESE. Any other name, including en_US, gives null.
 */
package com.gd.magic.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LocaleUtil {
	static private void putLocale(Locale locale) {
		localeMap.put(locale.toString(),locale);
	}
	static Map<String,Locale> localeMap = new HashMap<String,Locale>();
	static{
		//只是简单支持6种语言
		putLocale(Locale.ENGLISH);
		putLocale(Locale.CHINESE);
		putLocale(Locale.TRADITIONAL_CHINESE);
		putLocale(Locale.GERMAN);
		putLocale(Locale.FRENCH);
		putLocale(Locale.JAPANESE);
	}
	public static Locale getLocale(String name){
		return localeMap.get(name);
	}
}
