/*
 * Contract for a per-database pool: configure it once from a DbDef, then hand out connections or
 * the DataSource.
 */
package com.gd.magic.db;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * 一个数据库的连接池，由JdbcService按magicDb.xml中&lt;pool provider&gt;指定的类创建
 */
public interface ConnectionProvider {

	/** 按数据库定义建立连接池 */
	void configure(DbDef dbDef);

	Connection getConnection() throws SQLException;

	DataSource getDataSource();
}
