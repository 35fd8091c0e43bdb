/*
 * Loads .properties files through the context class loader into MagicBundle chains and caches them
 * in a concurrent map keyed by bundle name. getBundle turns a base name and locale into a key such
 * as "x_en_US". On a cache miss getBundleImpl links root, language, country and variant bundles so
 * that each one found has the previous one found as its parent. It falls back to the default
 * locale's names when the requested locale has no bundle. getString resolves keys through that
 * chain, and checkPropertyFiles reloads bundles whose files have changed on disk.
 */
package com.gd.magic.i18n;

import com.gd.magic.MagicException;
import com.gd.magic.Service;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class I18nService implements Service {

	static Logger logger = Logger.getLogger(I18nService.class);

	public static void main(final String[] args) {
		// Prints the names for "exception" in the default locale; for en_US that is exception_en,
		// then exception_en_US.
		I18nService service = new I18nService();
		Locale locale = Locale.getDefault();
		Vector v = service.calculateBundleNames("exception", locale);
		Iterator iter = v.iterator();
		while (iter.hasNext()) {
			System.out.println(iter.next());
		}
	}

	private static final int MAX_BUNDLES_SEARCHED = 3;

	/**
	 * 要保存的bundle
	 */
	private Map<String, MagicBundle> bundleMap = new ConcurrentHashMap<String, MagicBundle>();

	/**
	 * Returns the locale-specific bundle names for the given base name, from the
	 * least to the most specific (language, then country, then variant). The
	 * base name itself is not included.
	 */
	private Vector calculateBundleNames(final String baseName, final Locale locale) {
		final Vector result = new Vector(I18nService.MAX_BUNDLES_SEARCHED);
		final String language = locale.getLanguage();
		final int languageLength = language.length();
		final String country = locale.getCountry();
		final int countryLength = country.length();
		final String variant = locale.getVariant();
		final int variantLength = variant.length();

		// Language, country and variant are the three levels, so the vector never needs more than
		// three entries.
		if ((languageLength + countryLength + variantLength) == 0) {
			// The locale is "", "", "".
			return result;
		}
		final StringBuffer temp = new StringBuffer(baseName);
		// The underscore and language are appended even when the language is empty, so a locale
		// with only country US gives "base__US".
		temp.append('_');
		temp.append(language);
		if (languageLength > 0) {
			result.addElement(temp.toString());
		}

		if ((countryLength + variantLength) == 0) {
			return result;
		}
		temp.append('_');
		temp.append(country);
		if (countryLength > 0) {
			result.addElement(temp.toString());
		}

		if (variantLength == 0) {
			return result;
		}
		temp.append('_');
		temp.append(variant);
		result.addElement(temp.toString());

		return result;
	}

	public void checkPropertyFiles() {
		for (final MagicBundle bundle : this.bundleMap.values()) {
			File f = bundle.getResourceFile();
			if (f.exists()) {
				// The timestamp is updated only after reload succeeds, so a failing reload throws
				// and is tried again on the next check; files that do not exist, such as jar
				// entries, are skipped.
				if (f.lastModified() != bundle.lastmodified) {
					bundle.reload();
					bundle.lastmodified = f.lastModified();
				}
			}
		}
	}

	private MagicBundle findBundle(final String bundleName, final MagicBundle parent) {

		// Dots become path separators, so "i18n.log" maps to "i18n/log.properties", while
		// "i18n/log/log" only gains the suffix.
		String resName = bundleName.replace('.', '/');
		resName += ".properties";
		ClassLoader loader = Thread.currentThread().getContextClassLoader();

		URL url = loader.getResource(resName);
		if (url == null) {
			return null;
		}
		try {
			// A file's URL is decoded into its path. A resource inside a jar is read from its URL,
			// and its File never exists, so it is never reloaded.
			File file = "file".equals(url.getProtocol()) ? new File(url.toURI()) : new File(url.getPath());
			MagicBundle result = new MagicBundle(file, url);
			if (parent != null) {
				result.setParent(parent);
			}
			return result;
		} catch (IOException | URISyntaxException e) {
			throw new MagicException(e);
		}
	}

	/**
	 * 从缓存中找
	 */
	private MagicBundle findBundleFromCache(final String bundleName, final MagicBundle parent) {
		MagicBundle bundle = this.bundleMap.get(bundleName);
		if (bundle == null) {
			// The second get under the lock stops two threads from loading the same file; misses
			// are not cached and are searched again next time.
			synchronized (this.bundleMap) {
				bundle = this.bundleMap.get(bundleName);
				if (bundle == null) {
					// The parent is applied only on first load, so a bundle already in the cache
					// keeps the parent it was created with.
					bundle = this.findBundle(bundleName, parent);
					if (bundle != null) {
						this.bundleMap.put(bundleName, bundle);
					}
				}
			}
		}
		return bundle;
	}

	/**
	 * 取得当前字符串的资源
	 */
	public MagicBundle getBundle(final String baseName) {
		return this.getBundle(baseName, null);
	}

	public MagicBundle getBundle(final String baseName, Locale locale) {
		if (locale == null) {
			locale = Locale.getDefault();
		}
		String bundleName = baseName;
		// For zh_CN the key is "base_zh_CN"; a locale with only a variant V has an empty toString
		// and gets "base___V".
		String localeSuffix = locale.toString();
		if (localeSuffix.length() > 0) {
			bundleName = bundleName + "_" + localeSuffix;
		} else if (locale.getVariant().length() > 0) {
			bundleName = bundleName + "___" + locale.getVariant();
		}

		MagicBundle bundle = this.bundleMap.get(bundleName);
		if (bundle == null) {
			synchronized (this.bundleMap) {

				bundle = this.bundleMap.get(bundleName);

				if (bundle == null) {
					// The result is cached under the full name even when it is a less specific
					// bundle; a null result is not cached.
					bundle = this.getBundleImpl(bundleName, baseName, locale);
					if (bundle != null) {
						this.bundleMap.put(bundleName, bundle);
					}
				}
			}
		}

		return bundle;
	}

	private MagicBundle getBundleImpl(String bundleName, final String baseName, final Locale locale) {

		Locale defaultLocale = Locale.getDefault();

		MagicBundle lookup = null;
		try {
			MagicBundle parent = null;
			// First look global basename
			MagicBundle root = this.findBundleFromCache(baseName, null);

			Vector names = this.calculateBundleNames(baseName, locale);
			Vector bundlesFound = new Vector(I18nService.MAX_BUNDLES_SEARCHED);

			// For a locale with no names, a found root is the whole answer.
			boolean foundInMainBranch = ((root != null) && (names.size() == 0));

			// Do we need to continue the search?
			if (!foundInMainBranch) {
				parent = root; // may be null
				for (int i = 0; i < names.size(); i++) {
					bundleName = (String) names.elementAt(i);
					// Missing levels are skipped: with only x and x_en_US present, x_en_US gets x
					// as its parent.
					lookup = this.findBundleFromCache(bundleName, parent);

					bundlesFound.addElement(lookup);

					if (lookup != null) {
						parent = lookup;
						foundInMainBranch = true;
					}

				}
			} else {
				parent = root;
			}

			// Fallback to the default locale stops at the first name the requested locale already
			// tried; for en_GB with default en_US it stops at once on x_en.
			if (!foundInMainBranch) {
				parent = root;

				Vector fallbackNames = this.calculateBundleNames(baseName, defaultLocale);

				for (int i = 0; i < fallbackNames.size(); i++) {
					bundleName = (String) fallbackNames.elementAt(i);

					if (names.contains(bundleName)) {
						// we have met our own stack: break now
						break;
					} else {
						lookup = this.findBundleFromCache(bundleName, parent);

						if (lookup != null) {
							parent = lookup;
						}
					}
				}
			}

			// This is the most specific bundle found, else the root, else null.
			return parent;
		} catch (Exception e) {
			return null;
		} catch (Error e) {
			throw e;
		}
	}

	public String getString(final String baseName, final Locale locale, final String key) {
		return this.getString(baseName, locale, key, null);
	}

	public String getString(final String baseName, final Locale locale, final String key, final Object params) {
		MagicBundle resourceBundle = this.getBundle(baseName, locale);
		if (resourceBundle == null) {
			// With no bundle at all the key itself is the text, for example "E1" for key "E1".
			return key;
		}
		return resourceBundle.getStringValue(key, params);
	}

	public String getString(final String baseName, final String key) {
		// A null locale becomes the default locale in getBundle.
		return this.getString(baseName, null, key, null);
	}

	public String getString(final String baseName, final String key, final Object params) {
		return this.getString(baseName, null, key, params);
	}
}
