/*
 * Carries the script and the per-row token count read from a data file's <header> block;
 * tokenCount stays 0 when no columns attribute is given.
 */
package com.gd.magic.db;

public class InlineDataHeader {
	/** 导入脚本 */
	private String script;
	/** 每一行token 数 */
	private int tokenCount = 0;
	public String getScript() {
		return script;
	}
	public void setScript(String script) {
		this.script = script;
	}
	public int getTokenCount() {
		return tokenCount;
	}
	public void setTokenCount(int columns) {
		this.tokenCount = columns;
	}
	
}
