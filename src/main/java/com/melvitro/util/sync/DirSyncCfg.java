package com.melvitro.util.sync;

import java.io.File;

/**
 * One root/old directory pair to sync. deleteOldNotExisting starts false, so entries found only in
 * the old directory are kept unless a caller turns deletion on.
 */
public class DirSyncCfg  {

	private String inPutRniCfg;
	private File dirRoot;
	private File dirOld;
	private boolean deleteOldNotExisting = false;
	/**
	 * @return the deleteOldNotExisting
	 */
	public boolean isDeleteOldNotExisting() {
		return deleteOldNotExisting;
	}
	/**
	 * @param deleteOldNotExisting the deleteOldNotExisting to set
	 */
	public void setDeleteOldNotExisting(boolean deleteOldNotExisting) {
		this.deleteOldNotExisting = deleteOldNotExisting;
	}
	
	/**
	 * @return the dirOld
	 */
	public File getDirOld() {
		return dirOld;
	}
	/**
	 * @param dirOld the dirOld to set
	 */
	public void setDirOld(File dirOld) {
		this.dirOld = dirOld;
	}
	/**
	 * @return the dirRoot
	 */
	public File getDirRoot() {
		return dirRoot;
	}
	/**
	 * @param dirRoot the dirRoot to set
	 */
	public void setDirRoot(File dirRoot) {
		this.dirRoot = dirRoot;
	}
	/**
	 * @return the inPutRniCfg
	 */
	public String getInPutRniCfg() {
		return inPutRniCfg;
	}
	/**
	 * @param inPutRniCfg the inPutRniCfg to set
	 */
	public void setInPutRniCfg(String inPutRniCfg) {
		this.inPutRniCfg = inPutRniCfg;
	}

	
	
}
