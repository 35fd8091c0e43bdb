/*
 * Holds one database's settings as a bean, and doValidate checks the required fields before they
 * are used. properties starts as an empty Properties object and has no setter, so callers add
 * entries to the returned object.
 */
package com.gd.magic.db;

import com.gd.magic.MagicException;

import java.util.Properties;

/**
 * magicDb.xml中一个&lt;database&gt;的定义；properties为连接池的设置
 */
public class DbDef {
	private String name;
	private String dialect;
	private String driver;
	private String url;
	private String username;
	private String password;
	private boolean encryptPwd;
	private String backupDir;
	private Properties properties = new Properties();

	/**
	 * 名称、方言、驱动、URL、用户名必须有值，密码可为空串但不能缺少
	 */
	public void doValidate() {
		// Blank means null or whitespace only. So a name of spaces fails, but an empty password
		// passes. When name itself is null, the message reads "数据库null…".
		if (isBlank(name) || isBlank(dialect) || isBlank(driver) || isBlank(url) || isBlank(username) || password == null) {
			throw new MagicException("数据库" + name + "的配置不完整: name, dialect, driver, url, username, password");
		}
	}

	private static boolean isBlank(String s) {
		// trim strips all leading and trailing characters up to the space character, so tabs and
		// newlines also count as blank.
		return s == null || s.trim().length() == 0;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDialect() {
		return dialect;
	}

	public void setDialect(String dialect) {
		this.dialect = dialect;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isEncryptPwd() {
		return encryptPwd;
	}

	public void setEncryptPwd(boolean encryptPwd) {
		this.encryptPwd = encryptPwd;
	}

	public String getBackupDir() {
		return backupDir;
	}

	public void setBackupDir(String backupDir) {
		this.backupDir = backupDir;
	}

	public Properties getProperties() {
		return properties;
	}
}
