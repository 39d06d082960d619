/*
 * Local-only variant of the same two-pass sync: both trees are on local disk, files can be
 * compared by modification time instead of digest, and the jar/war digest method is used only when
 * asked for. It has no listener; results come out through the lists, the dirs list and byte totals
 * per category. Unlike SyncUtil, listNotFound and listDelete are filled in both report and write
 * modes.
 */
package com.melvitro.util.sync;

import com.melvitro.util.Util;
import com.melvitro.util.consistency.FSCheck;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SyncUtilLocal extends Thread {
	
	private FSCheck fscheck = new FSCheck();
	private Util util = new Util();
	private ArrayList listDelete = new ArrayList();
	private ArrayList listNotFound = new ArrayList();
	private ArrayList listmd5Mismatch = new ArrayList();
	/**
	 * Collects root directories missing from old; clear does not empty it, so it grows across
	 * runs.
	 */
	private ArrayList dirs = new ArrayList();
	private double copyByte = 0;
	/**
	 * Neither deleteByte nor md5MissmatchByte is reset by clear, so both accumulate across runs.
	 */
	private double deleteByte = 0;
	private double md5MissmatchByte = 0;
	private int cntOld = 0;
	private int cntRoot = 0;
	private double totByte = 0;
	/**
	 * Set at the start of each syncDirs and read by isJar.
	 */
	private boolean useJarWarMd5Methode = false;
	
	public void syncDirs(File dirRoot, File dirOld, boolean deleteOldNotExisting, boolean onlyReport, boolean onlyDateCheck, boolean useJarWarMd5Methode) throws Exception {
		System.out.println("deleteOldNotExisting > " + deleteOldNotExisting);
		clear();
		// Stored before the loop so every isJar call in this run sees it.
		this.useJarWarMd5Methode = useJarWarMd5Methode;
		if (!dirOld.exists()) {
			dirOld.mkdirs();
		}
		HashMap mapRoot = new HashMap();
		HashMap mapOld = new HashMap();
			System.out.println("dirOld > " + dirOld);
			String ToSeperator = "";
			String FromSeperator = "";
				mapOld = util.convertDirToMap_RemoteFile(dirOld, mapOld, true);
				ToSeperator = File.separatorChar + "";
				mapRoot = util.convertDirToMap_RemoteFile(dirRoot, mapRoot, true);
				FromSeperator = File.separatorChar + "";
			// Aborting keeps an empty root listing from marking every old entry for deletion.
			if (mapRoot.size() == 0) {
				throw new Exception("root dir is empty !!!" + dirRoot + " \n");
			}
			Iterator it = mapRoot.keySet().iterator();
			System.out.println("dirRoot.size > " + mapRoot.size());
			System.out.println("dirOld.size > " + mapOld.size());
			cntOld = mapOld.size();
			cntRoot = mapRoot.size();
			int cntC = 0;
			int cntdwn = cntRoot;
			System.out.println("SYNC TOOL RUNNING ");
			while (it.hasNext()) {
				System.out.println("Countdown: " + cntdwn);
				cntdwn--;
				cntC++;
				String key = it.next().toString();
				RemoteFile f = (RemoteFile) mapRoot.get(key);
				totByte = totByte + f.getF().length();
				RemoteFile oldF = (RemoteFile) mapOld.get(key);
				// keys carry "|-|" in place of the path separator
				if (key.indexOf("|-|") > 0) {
					// Only a marker past position 0 is replaced, using the local separator.
					key = key.replaceAll("\\|\\-\\|", FromSeperator);
				}
				if (oldF == null) {
					File file = new File(dirOld, key);
					// A missing file is listed and its bytes counted whether or not it is then
					// copied.
					if (!f.isDir()) {
						listNotFound.add(file);
						copyByte = copyByte + f.getF().length();
						if (!onlyReport) {
							util.copyFile(f.getF(), file, null);
						}
					} else {
						this.dirs.add(f);
						if(!onlyReport) {
							file.mkdirs();
						}
					}
				} else if (!f.isDir()){
					if (onlyReport) {
						// Timestamps must match to the millisecond; a difference goes into
						// listmd5Mismatch with the root file's length added to md5MissmatchByte.
						if (onlyDateCheck) {							
							// *** SORT OUT FILES WITH DIFFERENT MODIFIED DATE **
							if (f.getF().lastModified() != oldF.getF().lastModified()) {
								listmd5Mismatch.add(oldF.getF());
								md5MissmatchByte = md5MissmatchByte + f.getF().length();
							}
						} else {
							if (!md5Equals(f.getF(), oldF.getF(), isJar(f.getF()))) {
								listmd5Mismatch.add(oldF.getF());
								System.out.println("###################################################");
								System.out.println("MD5-FAILED for File: " + oldF.getF());
								System.out.println("###################################################");
								md5MissmatchByte = md5MissmatchByte + f.getF().length();
							}
						}
					} else {
						// Compares by date or digest as asked, and records and copies on a
						// mismatch.
						md5Check(f.getF(), oldF.getF(), isJar(f.getF()), onlyDateCheck);
					}
				}
			}
			it = mapOld.keySet().iterator();
			double mbDelete = 0;
			// In report mode old-only entries are always listed, even when deleteOldNotExisting is
			// false.
			if (deleteOldNotExisting || onlyReport) {
				while (it.hasNext()) {
					String key = it.next().toString();
					RemoteFile f = (RemoteFile) mapOld.get(key);
					RemoteFile rootF = (RemoteFile) mapRoot.get(key);
					if (key.indexOf("|-|") > 0) {
						key = key.replaceAll("\\|\\-\\|", ToSeperator);
					}
					// Listed and counted in deleteByte in both modes; deletion happens only when
					// not reporting.
					if (rootF == null) {
						mbDelete = mbDelete + f.getF().length();
						listDelete.add(f.getF());
						this.deleteByte = this.deleteByte + f.getF().length();
						if (!onlyReport) {
							if (!f.isDir()) {
								f.getF().delete();
							} else {
								util.deleteAllFilesAndDirIfEmpty(f.getF());
							}

						}
					}
				}
			}
	}
	private boolean isJar(File f) {
		// With the flag off, .jar and .war files take the ordinary checkMd5 path.
		if (this.useJarWarMd5Methode) {
			return f.getName().endsWith(".jar") || f.getName().endsWith(".war");
		}
		return false;
	}
	
	public boolean md5Equals(File f, File oldF, boolean isJar) throws Exception {
			// Both files are local, so fscheck compares them directly.
			return isJar ? this.fscheck.checkJarMd5(f, oldF) : this.fscheck.checkMd5(f, oldF, null);
	}	
	
	public void md5Check(File f, File oldF, boolean isJar, boolean onlyDateCheck) throws Exception {
		boolean b = false;
		// Equal timestamps count as a match; for example 1000 against 2000 fails the check and
		// triggers a copy.
		if(onlyDateCheck) {
			if (f.lastModified() == oldF.lastModified()) {
				b = true;
			}
		} else {
			b = isJar ? this.fscheck.checkJarMd5(f, oldF) : this.fscheck.checkMd5(f, oldF, null);
		}
		// A mismatch is recorded, its root length added to md5MissmatchByte, then root is copied
		// over old.
		if (!b) {
			this.listmd5Mismatch.add(oldF);
			this.md5MissmatchByte = this.md5MissmatchByte + f.length();
			this.util.copyFile(f, oldF, null);
		}
	}	
	
	/**
	 * Resets totByte, the counts, copyByte and the three result lists, but not dirs, deleteByte or
	 * md5MissmatchByte.
	 */
	private void clear() {
		totByte = 0;
		cntOld = 0;
		cntRoot = 0;
		copyByte = 0;
		if (listDelete != null) {
			listDelete.clear();
		}
		if (listNotFound != null) {
			listNotFound.clear();
		}
		if (listmd5Mismatch != null) {
			listmd5Mismatch.clear();
		}
	}

	/**
	 * @return the cntOld
	 */
	public int getCntOld() {
		return cntOld;
	}

	/**
	 * @param cntOld the cntOld to set
	 */
	public void setCntOld(int cntOld) {
		this.cntOld = cntOld;
	}

	/**
	 * @return the cntRoot
	 */
	public int getCntRoot() {
		return cntRoot;
	}

	/**
	 * @param cntRoot the cntRoot to set
	 */
	public void setCntRoot(int cntRoot) {
		this.cntRoot = cntRoot;
	}

	/**
	 * @return the copyByte
	 */
	public double getCopyByte() {
		return copyByte;
	}

	/**
	 * @param copyByte the copyByte to set
	 */
	public void setCopyByte(double copyByte) {
		this.copyByte = copyByte;
	}

	/**
	 * @return the listDelete
	 */
	public ArrayList getListDelete() {
		return listDelete;
	}

	/**
	 * @param listDelete the listDelete to set
	 */
	public void setListDelete(ArrayList listDelete) {
		this.listDelete = listDelete;
	}

	/**
	 * @return the listmd5Mismatch
	 */
	public ArrayList getListmd5Mismatch() {
		return listmd5Mismatch;
	}

	/**
	 * @param listmd5Mismatch the listmd5Mismatch to set
	 */
	public void setListmd5Mismatch(ArrayList listmd5Mismatch) {
		this.listmd5Mismatch = listmd5Mismatch;
	}

	/**
	 * @return the listNotFound
	 */
	public ArrayList getListNotFound() {
		return listNotFound;
	}

	/**
	 * @param listNotFound the listNotFound to set
	 */
	public void setListNotFound(ArrayList listNotFound) {
		this.listNotFound = listNotFound;
	}

	/**
	 * @return the totByte
	 */
	public double getTotByte() {
		return totByte;
	}

	/**
	 * @param totByte the totByte to set
	 */
	public void setTotByte(double totByte) {
		this.totByte = totByte;
	}

	/**
	 * @return the md5MissmatchByte
	 */
	public double getMd5MissmatchByte() {
		return md5MissmatchByte;
	}

	/**
	 * @param md5MissmatchByte the md5MissmatchByte to set
	 */
	public void setMd5MissmatchByte(double md5MissmatchByte) {
		this.md5MissmatchByte = md5MissmatchByte;
	}

	/**
	 * @return the deleteByte
	 */
	public double getDeleteByte() {
		return deleteByte;
	}

	/**
	 * @param deleteByte the deleteByte to set
	 */
	public void setDeleteByte(double deleteByte) {
		this.deleteByte = deleteByte;
	}

	/**
	 * @return the dirs
	 */
	public ArrayList getDirs() {
		// Returns the live list, which keeps entries from earlier runs.
		return dirs;
	}

	/**
	 * @param dirs the dirs to set
	 */
	public void setDirs(ArrayList dirs) {
		this.dirs = dirs;
	}
	
	
}
