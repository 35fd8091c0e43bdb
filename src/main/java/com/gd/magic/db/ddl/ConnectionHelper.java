package com.gd.magic.db.ddl;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Supplies a JDBC {@link java.sql.Connection} for DDL work and releases it afterwards.
 */

interface ConnectionHelper {
	/**
	 * Prepare for usage.
	 *
	 * @throws SQLException on database errors
	 */
	public void prepare(boolean needsAutoCommit) throws SQLException;

	/**
	 * Obtain a connection for use.
	 *
	 * @return The obtained connection.
	 * @throws SQLException on database errors
	 */
	public Connection getConnection() throws SQLException;

	/**
	 * Release a previously obtained connection.
	 *
	 * @throws SQLException on database errors
	 */
	public void release() throws SQLException;
}
