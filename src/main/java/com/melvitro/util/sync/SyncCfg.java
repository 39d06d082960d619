package com.melvitro.util.sync;

import java.util.HashMap;

public class SyncCfg {
	
	/**
	 * Raw map, empty by default. In SyncUtil exclusion is tested by key only, with File keys for
	 * the target side.
	 */
	private HashMap mapExclude = new HashMap();
	/**
	 * Stays null until set; callers must check before iterating.
	 */
	private DirSyncCfg[] dirSyncCfg = null;
	/**
	 * @return the dirSyncCfg
	 */
	public DirSyncCfg[] getDirSyncCfg() {
		return dirSyncCfg;
	}
	/**
	 * @param dirSyncCfg the dirSyncCfg to set
	 */
	public void setDirSyncCfg(DirSyncCfg[] dirSyncCfg) {
		this.dirSyncCfg = dirSyncCfg;
	}
	
	/**
	 * @return the mapExclude
	 */
	public HashMap getMapExclude() {
		return mapExclude;
	}
	/**
	 * @param mapExclude the mapExclude to set
	 */
	public void setMapExclude(HashMap mapExclude) {
		this.mapExclude = mapExclude;
	}

	
}
