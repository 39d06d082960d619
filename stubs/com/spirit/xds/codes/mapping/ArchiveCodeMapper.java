// Stand-in for the maker's shared library com.spirit.xds.codes.mapping (not served by any registry):
// resolves the archive's configuration directories.
package com.spirit.xds.codes.mapping;

import java.io.File;

public class ArchiveCodeMapper {

	private static final ArchiveCodeMapper instance = new ArchiveCodeMapper();

	public static ArchiveCodeMapper instance() {
		return instance;
	}

	/**
	 * The directory named by the system property key if it is set, else path ('|' standing for the
	 * file separator) under the root given by the system property archive.cfg.dir (default "cfg").
	 */
	public File getPropFile(String key, String name, String path) {
		String dir = System.getProperty(key);
		if (dir != null && dir.length() > 0)
			return new File(dir);
		return new File(System.getProperty("archive.cfg.dir", "cfg") + path.replace('|', File.separatorChar));
	}
}
