package com.gd.magic.i18n;

import com.gd.magic.MagicException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Entries of one properties file. Keys missing here are looked up in the parent chain.
 */
public class MagicBundle {

	File resourceFile;

	/**
	 * Where the entries are read from: the file, or the entry inside a jar.
	 */
	URL resourceUrl;

	/**
	 * Timestamp of the last load, compared against the file in I18nService.checkPropertyFiles.
	 */
	long lastmodified;

	MagicBundle parent;

	private Map<String, String> lookup = new HashMap();

	private Map<String, MessageFormat> formats = new ConcurrentHashMap<String, MessageFormat>();

	public MagicBundle(final File resourceFile, final URL resourceUrl) throws IOException {
		this.resourceFile = resourceFile;
		this.resourceUrl = resourceUrl;
		this.lastmodified = resourceFile.lastModified();

		this.reload();
	}

	public Enumeration<String> getKeys() {
		// Keys include the parent's keys.
		return new ResourceBundleEnumeration(this.lookup.keySet(), this.parent != null ? this.parent.getKeys() : null);
	}

	public File getResourceFile() {
		return this.resourceFile;
	}

	/**
	 * Returns the text for the key, formatted with the given parameters if any;
	 * falls back to the parent bundle, then to the key itself.
	 */
	public String getStringValue(final String key, Object params) {
		String text = this.lookup.get(key);
		if (text != null) {
			// Without params the raw text is returned, so MessageFormat quotes and placeholders
			// stay unformatted.
			if (params == null) {
				return text;
			}
			// Parsed formats are cached per key, and reload starts a new cache.
			MessageFormat format = this.formats.get(key);
			if (format == null) {
				format = new MessageFormat(text);
				this.formats.put(key, format);
			}

			// A Collection becomes an array, arrays pass as-is and a single value is wrapped.
			// "Count {0}" with 5 gives "Count 5".
			if (params instanceof Collection) {
				params = ((Collection) params).toArray();
			} else {
				if (!params.getClass().isArray()) {
					params = new Object[] { params };
				}
			}

			// A MessageFormat is not thread-safe, and a cached bundle is shared.
			synchronized (format) {
				return format.format(params);
			}
		}

		if (this.parent != null) {
			return this.parent.getStringValue(key, params);
		} else {
			return key;
		}
	}

	void reload() {
		Properties properties = new Properties();
		InputStream stream = null;
		try {
			stream = new BufferedInputStream(this.resourceUrl.openStream());
			properties.load(stream);
			// Both maps are replaced only after a successful load. On failure the old entries stay
			// and a MagicException is thrown.
			this.lookup = new HashMap<String, String>((Map) properties);
			this.formats = new ConcurrentHashMap<String, MessageFormat>();
		} catch (Exception e) {
			throw new MagicException(e);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public void setParent(final MagicBundle parent) {
		this.parent = parent;
	}

}
