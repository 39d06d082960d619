/*
 * Loads the data-source settings once, lazily, into a singleton. The class-path properties are
 * read first, and a file of the same name in the configuration directory is loaded into the same
 * Properties afterwards, so its keys override. Each key ending in .datasource creates one
 * DataSourceCfg for the group named before the first dot. Callers look a group up by its number.
 */
package com.melvitro.cfg;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

import com.spirit.xds.codes.mapping.ArchiveCodeMapper;

/**
 * The data sources of the DTO groups, keyed by the group number as a string. Read from the class-path
 * resource com/melvitro/cfg/DataSourceCfgs.properties, then from a file of that name in the
 * configuration directory if there is one; keys are &lt;group&gt;.datasource, .url, .user, .password,
 * .ejbHostPort and .ejbConnectValue.
 */
public class DataSourceCfgs {

	public static final String FILE_NAME = "DataSourceCfgs.properties";

	private static DataSourceCfgs instance;

	private HashMap<String, DataSourceCfg> mapDsCfgs = new HashMap<String, DataSourceCfg>();

	public static class DataSourceCfg {
		private String datasource;
		private String url;
		private String user;
		private String password;
		private String ejbHostPort;
		private int ejbConnectValue;

		DataSourceCfg(Properties p, String gr) {
			datasource = p.getProperty(gr + ".datasource");
			url = p.getProperty(gr + ".url");
			// User and password default to an empty string; datasource, url and ejbHostPort stay
			// null when absent.
			user = p.getProperty(gr + ".user", "");
			password = p.getProperty(gr + ".password", "");
			ejbHostPort = p.getProperty(gr + ".ejbHostPort");
			// ejbConnectValue defaults to 1; a value that is not a number throws
			// NumberFormatException, which makes instance() fail.
			ejbConnectValue = Integer.parseInt(p.getProperty(gr + ".ejbConnectValue", "1").trim());
		}

		public String getDatasource() {
			return datasource;
		}

		public String getUrl() {
			return url;
		}

		public String getUser() {
			return user;
		}

		public String getPassword() {
			return password;
		}

		public String getEjbHostPort() {
			return ejbHostPort;
		}

		public int getEjbConnectValue() {
			return ejbConnectValue;
		}
	}

	private DataSourceCfgs() {
		Properties p = new Properties();
		try {
			// The resource is looked up next to this class; a missing resource is skipped and is
			// not an error.
			InputStream in = DataSourceCfgs.class.getResourceAsStream(FILE_NAME);
			if (in != null) {
				try { p.load(in); } finally { in.close(); }
			}
			File f = new File(ArchiveCodeMapper.instance().getPropFile("DataSourceCfgs", "DataSourceCfgs", ""), FILE_NAME);
			if (f.isFile()) {
				try (InputStream fin = new FileInputStream(f)) { p.load(fin); }
			}
		} catch (Exception e) {
			// Any read failure becomes an IllegalStateException; instance stays null, so the next
			// call tries to load again.
			throw new IllegalStateException("can't read " + FILE_NAME, e);
		}
		for (Object key : p.keySet()) {
			String k = (String) key;
			if (k.endsWith(".datasource")) {
				// The group is the text before the first dot, so "3.datasource" gives "3". A group
				// without a .datasource key gets no entry, even if its other keys are set.
				String gr = k.substring(0, k.indexOf('.'));
				mapDsCfgs.put(gr, new DataSourceCfg(p, gr));
			}
		}
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance.
	 */
	public static synchronized DataSourceCfgs instance() {
		if (instance == null)
			instance = new DataSourceCfgs();
		return instance;
	}

	public HashMap getMapDsCfgs() {
		return mapDsCfgs;
	}

	public DataSourceCfg getDsCfgForDtoGroup(int dtoGroupIndex) {
		// The number becomes a key through string concatenation, so 3 looks up "3"; an unknown
		// group gives null.
		return mapDsCfgs.get("" + dtoGroupIndex);
	}
}
