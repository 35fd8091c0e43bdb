/*
 * Builds a c3p0 pool for one database. configure must run first; getConnection and getDataSource
 * then use the pool it created.
 */
package com.gd.magic.db;

import com.gd.magic.MagicException;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import com.mchange.v2.c3p0.DataSources;

/**
 * 缺省的连接池，基于c3p0；DbDef的properties作为c3p0的池设置（如maxPoolSize）
 */
public class C3P0ConnectionProvider implements ConnectionProvider {

	private DataSource dataSource;

	public void configure(DbDef dbDef) {
		try {
			// Loads and initialises the driver class through the context class loader so that it
			// registers with DriverManager before c3p0 opens connections.
			Class.forName(dbDef.getDriver(), true, Thread.currentThread().getContextClassLoader());
			DataSource unpooled = DataSources.unpooledDataSource(dbDef.getUrl(), dbDef.getUsername(), dbDef.getPassword());
			// The unpooled source makes the raw connections; the pooled wrapper takes its settings
			// from the DbDef properties.
			dataSource = DataSources.pooledDataSource(unpooled, dbDef.getProperties());
		} catch (Exception e) {
			throw new MagicException("fail to configure pool of database " + dbDef.getName(), e);
		}
	}

	public Connection getConnection() throws SQLException {
		// Throws NullPointerException if configure was never called or failed, because dataSource
		// is still null.
		return dataSource.getConnection();
	}

	public DataSource getDataSource() {
		return dataSource;
	}
}
