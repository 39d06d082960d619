/*
 * Reads the string fields of a file location and turns mnt and path into File objects for the
 * series directory and for files in it; an instance's file is named by its SOP instance UID plus
 * an optional extension.
 */
package com.melvitro.dto.filelocation;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.instance.InstanceDto;

import java.io.File;

/**
 * Where the files of a series are stored (dict 18, child of the series): on host url, below the
 * mount directory mnt, in the series directory path. flName is the name the instances list in
 * their flList.
 */
public class FileLocationDto extends DtoBase {

	private static final long serialVersionUID = 1L;

	public FileLocationDto() {
		super(1, (short) 18, 6, new short[0], new short[0], new short[] {11});
	}

	public String getSeriesPk() {
		return (String) getDtoValue(1);
	}

	public String getFlName() {
		return (String) getDtoValue(2);
	}

	public String getUrl() {
		return (String) getDtoValue(3);
	}

	public String getMnt() {
		return (String) getDtoValue(4);
	}

	public String getPath() {
		return (String) getDtoValue(5);
	}

	/**
	 * The series directory: path below the mount directory. On another host the mount may be an
	 * http address.
	 */
	public File toDir() {
		// Example: mnt "/data" and path "a/b" give /data/a/b; a null mnt leaves path alone.
		return new File(getMnt(), getPath());
	}

	public File toFile(String fileName) {
		return new File(toDir(), fileName);
	}

	/** The file of an instance, named by its SOP instance UID. */
	public File toFile(InstanceDto inst) {
		return toFile(inst.getSopInstanceUID());
	}

	/** The file of an instance with an extension such as ".flush"; null means none. */
	public File toFile(InstanceDto inst, String ext) {
		return toFile(inst.getSopInstanceUID() + (ext == null ? "" : ext));
	}

	/** Key of the writer of this location's series directory: host and directory. */
	public String getFileLocationTmpHolderID() {
		// Example: url "h1" and that directory give "h1:/data/a/b"; a null url appears as "null".
		return getUrl() + ":" + toDir().getPath();
	}
}
