/*
 * Pairs a cache name with a key; in the disk cache code the key holds a cached file's absolute
 * path and the name is null.
 */
package com.gd.web.cache;

import java.io.Serializable;

public class CacheRefer implements Serializable{
	private String key;
	private String cacheName;
	public CacheRefer(String cacheName, String key){
		setKey(key);
		setCacheName(cacheName);
	}

	void setKey(String key) {
		this.key = key;
	}

	String getKey() {
		return key;
	}

	void setCacheName(String cacheName) {
		this.cacheName = cacheName;
	}

	String getCacheName() {
		return cacheName;
	}
}
