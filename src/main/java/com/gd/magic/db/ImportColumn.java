/*
 * Bean for one importable column; its fields are package-private, so code in this package may also
 * set them directly.
 */
package com.gd.magic.db;

import com.gd.magic.ViewObject;

/**
 * 可导入的数据列：&lt;column name title&gt;，name为脚本中取值的键，title为显示的标题.
 */
public class ImportColumn implements ViewObject {
	String name;
	String title;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
