/*
 * Holds one import definition. file and lastModified are package-private with no setters, so only
 * code in this package fills them, while columns and script have bean accessors.
 */
package com.gd.magic.db;

import java.io.File;
import java.util.List;

/**
 * /importdata/&lt;name&gt;.xml的内容：列定义和导入脚本。file和lastModified用于发现文件已修改.
 */
public class ImportDataConfig {
	File file;
	long lastModified;
	private List<ImportColumn> columns;
	private String script;

	public File getFile() {
		return file;
	}

	public List<ImportColumn> getColumns() {
		return columns;
	}

	public void setColumns(List<ImportColumn> columns) {
		this.columns = columns;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}
}
