/*
 * Cache record for one script: its file and timestamp, the loaded top-level class with its bytes,
 * inner classes by name with their bytes, new bytes waiting for a hot swap, and the scripts that
 * must be recompiled alongside it.
 */
package com.gd.magic.groovy;

import java.io.File;
import java.security.CodeSource;
import java.util.HashMap;
import java.util.Map;

public class ScriptCacheEntry {
	public ScriptCacheEntry(File f, String className) {
		this.name = className;
		this.file = f;
		// The timestamp is taken at construction, so a new entry counts as unchanged until its
		// file is modified.
		lastModified = f.lastModified();
	}
	/** 类名 */
    String name;
    /** 文件 */
    File file;
    /** 最后修改时间 */
    long lastModified;
    /** 类 */
    Class scriptClass;
    /** 代码源 */
    CodeSource source;
    /** 类字节 */
    byte[] bytes;
    
    /** 交换字节 */
    byte[] swapBytes;
    /** 内部类字节 */
    Map<Class, byte[]> innerBytes = new HashMap<Class, byte[]>(2);
    /** 交换内部类字节 */
    Map<Class, byte[]> swapInnerBytes = new HashMap<Class, byte[]>(2);
    /** 内部类name->class */
    Map<String, Class> innerClasses = new HashMap<String, Class>(2);
    
    /** 影响的名字 */
    Map<String, ScriptCacheEntry> affects = new HashMap<String, ScriptCacheEntry>(2);
}
