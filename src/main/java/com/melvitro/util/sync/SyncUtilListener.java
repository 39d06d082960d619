/*
 * Callbacks through which SyncUtil reports connecting, listing trees, start counts and each
 * compared entry.
 */
package com.melvitro.util.sync;

import java.io.File;

public interface SyncUtilListener {
	public void syncUtilStart(int cntRoot, int cntOld);
	public void dirToMap(File f, String comment);
	public void checkFile(File f, double mb, boolean report, String comment);
	public void craeteConnect(String host);
		
	
}
