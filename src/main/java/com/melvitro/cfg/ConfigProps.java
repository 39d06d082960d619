/*
 * Holds database settings as static state for the whole process: a switch that tells callers
 * through isDumpSql whether to log SQL, and a factory for DbSpecial. DbSpecial's getColumns limits
 * JDBC column metadata to the connection's current catalog.
 */
package com.melvitro.cfg;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.melvitro.cfg.DataSourceCfgs.DataSourceCfg;

/**
 * Global database settings: whether every SQL statement is logged, and the database specific
 * helper of a data source.
 */
public class ConfigProps {

	private static boolean dumpSql = false;

	public static void setDumpSql(boolean dump) {
		dumpSql = dump;
	}

	public static boolean isDumpSql() {
		return dumpSql;
	}

	public static DbSpecial specialize(DataSourceCfg dsCfg) {
		// Every data source gets a new DbSpecial with the same behaviour.
		return new DbSpecial();
	}

	/** MariaDB / MySQL: the database is the catalog, names are compared as stored. */
	public static class DbSpecial {
		public ResultSet getColumns(String table, String column, DatabaseMetaData md) throws SQLException {
			// The null schema pattern means the schema does not narrow the search; only the
			// catalog, table and column patterns do.
			return md.getColumns(md.getConnection().getCatalog(), null, table, column);
		}
	}
}
