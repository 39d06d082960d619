// Stand-in for the maker's shared library com.spirit.xds.codes.mapping (not served by any registry):
// resolves the DTO layer's configuration directories the same way as ArchiveCodeMapper.
package com.spirit.xds.codes.mapping;

import java.io.File;

public class DtoCodeMapper {

	private static final DtoCodeMapper instance = new DtoCodeMapper();

	public static DtoCodeMapper instance() {
		return instance;
	}

	public File getPropFile(String key, String name, String path) {
		return ArchiveCodeMapper.instance().getPropFile(key, name, path);
	}
}
