package com.melvitro.util.sync;

import java.io.File;
import java.io.Serializable;

/**
 * Pairs a File with a directory flag. The flag is set by whoever builds the map, not read from the
 * file system. Serializable, so it can be passed between sides.
 */
public class RemoteFile implements Serializable {
	
	private static final long serialVersionUID = 1L;
	public RemoteFile(File f, boolean isDir) {
		super();
		this.f = f;
		this.isDir = isDir;
	}
	private boolean isDir = false;
	private File f = null;
	/**
	 * @return the isDir
	 */
	public boolean isDir() {
		return isDir;
	}
	/**
	 * @param isDir the isDir to set
	 */
	public void setDir(boolean isDir) {
		this.isDir = isDir;
	}
	/**
	 * @return the f
	 */
	public File getF() {
		return f;
	}
	/**
	 * @param f the f to set
	 */
	public void setF(File f) {
		this.f = f;
	}
	
	
}
