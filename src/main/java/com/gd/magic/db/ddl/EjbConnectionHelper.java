package com.gd.magic.db.ddl;

import com.gd.magic.MagicFactory;
import com.gd.magic.ejb3.EjbService;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Hands out the connection of the current transaction's Hibernate session, so DDL runs on the
 * connection SetupService has just pointed at the recreated database. The session owns the
 * connection: release only restores its auto-commit mode and never closes it. Needs an active
 * transaction, which a call through the service proxy gives.
 */
class EjbConnectionHelper implements ConnectionHelper {
	private Connection connection;
	private boolean toggleAutoCommit;

	public void prepare(boolean needsAutoCommit) throws SQLException {
		connection = MagicFactory.getService(EjbService.class).currentConnection();
		toggleAutoCommit = needsAutoCommit && !connection.getAutoCommit();
		if (toggleAutoCommit) {
			connection.commit();
			connection.setAutoCommit(true);
		}
	}

	public Connection getConnection() throws SQLException {
		return connection;
	}

	public void release() throws SQLException {
		if (toggleAutoCommit) {
			connection.setAutoCommit(false);
		}
		connection = null;
	}
}
