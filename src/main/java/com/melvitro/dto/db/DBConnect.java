/*
 * Opens one JDBC connection from a data source's URL, user and password, prepares statements on it
 * and runs updates; the connection stays open until CloseConnection.
 */
package com.melvitro.dto.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import com.melvitro.cfg.DataSourceCfgs.DataSourceCfg;

/**
 * A plain JDBC connection (auto-commit) to the database of a data source.
 */
public class DBConnect {

	private Connection connection;

	public DBConnect(DataSourceCfg dsCfg) throws SQLException {
		connection = DriverManager.getConnection(dsCfg.getUrl(), dsCfg.getUser(), dsCfg.getPassword());
	}

	/** The flag is not used. */
	public PreparedStatement createPrepareStatment(String sql, boolean flag) throws SQLException {
		return connection.prepareStatement(sql);
	}

	/** Runs DML or DDL and closes the statement. */
	public int executeInsertUpdate(PreparedStatement ps) throws SQLException {
		try {
			// The statement is closed even when executeUpdate throws, so it can't be run again.
			return ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	public Connection getConnection() {
		return connection;
	}

	public void CloseConnection() throws SQLException {
		if (connection != null)
			connection.close();
		// Nulls the field, so a second call does nothing.
		connection = null;
	}
}
