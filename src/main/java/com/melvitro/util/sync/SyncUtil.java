/*
 * Makes a target tree ("old") match a source tree ("root"), where each side is either the local
 * file system or reached through a UtilConnect. syncDirs lists both trees into maps that share one
 * key form, walks root entries to copy missing files, create missing directories and re-copy files
 * whose digests differ, then may walk old entries to delete what root lacks. In report mode
 * nothing is written; entries go into listNotFound, listmd5Mismatch and listDelete instead.
 * md5Equals and md5Check read the connectTo, connectFrom and syncFrom fields, which syncDirs sets
 * at its start and releases in its finally block.
 */
package com.melvitro.util.sync;

import com.melvitro.session.UtilConnect;
import com.melvitro.util.Util;
import com.melvitro.util.consistency.FSCheck;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class SyncUtil extends Thread {
	
	/**
	 * Optional; every call to it is guarded by a null check, so progress events are simply dropped
	 * when none is set.
	 */
	private SyncUtilListener syncUtilListener;
	private FSCheck fscheck = new FSCheck();
	private Util util = new Util();
	/**
	 * Set only while syncDirs runs; null means the old side is the local file system.
	 */
	private UtilConnect connectTo = null;
	/**
	 * Set only while syncDirs runs and syncFrom is non-blank.
	 */
	private UtilConnect connectFrom = null;
	/**
	 * The three result lists are emptied in place by clear at the start of each syncDirs.
	 */
	private ArrayList listDelete = new ArrayList();
	private ArrayList listNotFound = new ArrayList();
	private ArrayList listmd5Mismatch = new ArrayList();
	private double copyByte = 0;
	private int cntOld = 0;
	private int cntRoot = 0;
	/**
	 * Sum of File.length() over every root entry visited, directories included.
	 */
	private double totByte = 0;
	/**
	 * Kept in a field so md5Equals and md5Check pick the same routing case as syncDirs.
	 */
	private String syncFrom = null;

	
	/**
	 * sync the root dir into the old dir, each side local or remote
	 * @param syncFrom
	 * @param dirRoot
	 * @param syncTo
	 * @param dirOld
	 * @param exclude
	 * @param deleteOldNotExisting
	 * @param onlyReport
	 * @throws Exception 
	 */
	public void syncDirs(String syncFrom, File dirRoot, String syncTo, File dirOld, HashMap exclude, boolean deleteOldNotExisting, boolean onlyReport) throws Exception {
		System.out.println("deleteOldNotExisting >" + deleteOldNotExisting);
		
		// Resets counters and lists so the getters describe only this run.
		clear();
		// This mkdirs acts on the local disk through java.io.File, whatever connectTo is.
		if (!dirOld.exists()) {
			dirOld.mkdirs();
		}
		// Whitespace-only host strings become null, because every later branch tests only for null
		// to decide local versus remote.
		if (syncTo != null && syncTo.trim().length() == 0) {
			syncTo = null;
		}
		if (syncFrom != null && syncFrom.trim().length() == 0) {
			syncFrom = null;
		}
		this.syncFrom = syncFrom;

		// The finally block releases both connections even when listing, copying or the empty-root
		// check throws.
		try {
			if (syncTo != null) {
				if (syncUtilListener != null) {
					syncUtilListener.craeteConnect("remote found ... connect to = " + syncTo);
				}
			
				this.connectTo = new UtilConnect(syncTo);
				this.connectTo.create();
				if (syncUtilListener != null) {
					syncUtilListener.craeteConnect("remote found connected ");
				}
			}
			if (syncFrom != null) {
				if (syncUtilListener != null) {
					syncUtilListener.craeteConnect("remote found ... connect from = " + syncFrom);
				}
				this.connectFrom = new UtilConnect(syncFrom);
				this.connectFrom.create();
				if (syncUtilListener != null) {
					syncUtilListener.craeteConnect("remote found connected ");
				}
			}
			HashMap mapRoot = new HashMap();
			HashMap mapOld = new HashMap();
			if (syncUtilListener != null) {
				syncUtilListener.dirToMap(dirOld, "  new dir ");
			}
			System.out.println("connectTo >" + connectTo);
			System.out.println("dirOld >" + dirOld);
			// Each side's separator is used to turn the "|-|" markers in keys back into a path for
			// that side.
			String ToSeperator = "";
			String FromSeperator = "";
			if (connectTo == null) {
				mapOld = util.convertDirToMap_RemoteFile(dirOld, mapOld, true);
				ToSeperator = File.separatorChar + "";
			} else {
				mapOld = connectTo.convertDirToMap_RemoteFile(dirOld, true);
				ToSeperator = connectTo.getFileSeparator();
			}
			if (syncUtilListener != null) {
				syncUtilListener.dirToMap(dirRoot, " old dir ");
			}
			// Root has three sources: local disk, a remote host read through connectTo when both
			// sides are remote, or connectFrom when only root is remote.
			if (syncFrom == null) {
				mapRoot = util.convertDirToMap_RemoteFile(dirRoot, mapRoot, true);
				FromSeperator = File.separatorChar + "";
			} else if (connectTo != null) {
				mapRoot = connectTo.convertRemoteDirToMap_RemoteFile(dirRoot, true, syncFrom);
				FromSeperator = connectTo.getRemoteFileSeparator(syncFrom);
			} else {
				mapRoot = connectFrom.convertDirToMap_RemoteFile(dirRoot, true);
				FromSeperator = connectFrom.getFileSeparator();			
			}
			// Aborting here keeps an empty listing from counting every old entry as missing from
			// root, which would report or delete all of old.
			if (mapRoot.size() == 0) {
				throw new Exception("root dir is empty !!!" + dirRoot + " \n");
			}
			Iterator it = mapRoot.keySet().iterator();
			System.out.println("dirRoot.size > " + mapRoot.size());
			System.out.println("dirOld.size > " + mapOld.size());
			
			cntOld = mapOld.size();
			cntRoot = mapRoot.size();
			int cntC = 0;
			
			if (syncUtilListener != null) {
				syncUtilListener.syncUtilStart(cntRoot, cntOld);
			}
			
			// Counts down from cntRoot to 1, printed without a newline.
			int cntdwn = cntRoot;
			
			while (it.hasNext()) {
				
				System.out.print("Countdown: " + cntdwn);
				cntdwn--;
				cntC++;
				String key = it.next().toString();
				RemoteFile f = (RemoteFile) mapRoot.get(key);
				
				totByte = totByte + f.getF().length();
				
				// The lookup uses the raw key before separator substitution, so both maps must use
				// the same "|-|" form regardless of each side's separator.
				RemoteFile oldF = (RemoteFile) mapOld.get(key);
				
				// keys carry "|-|" in place of the path separator
				if (key.indexOf("|-|") > 0) {
					// Only a marker past position 0 is replaced; with "/" as FromSeperator,
					// "lib|-|a.jar" becomes "lib/a.jar", which is then resolved against dirOld.
					key = key.replaceAll("\\|\\-\\|", FromSeperator);
				}
				
				// Stays true for directories, excluded files and every non-report compare, so
				// those entries get the "found & md5 match" event.
				boolean noCopy = true;
				
				if (oldF == null) {
					long tStart = System.currentTimeMillis();
					File file = new File(dirOld, key);
					// The exclude map is looked up with a File built from dirOld and the key, so
					// its keys must be File objects of target paths.
					boolean exc = exclude.containsKey(file);
					if( exc){
						System.out.println("exclude >"+file);
					}
					if (!f.isDir() && !exc) {
						noCopy = false;
						if(onlyReport) {
							listNotFound.add(file);
						} else {
							// Copy routing: local root to remote old, local to local, remote to
							// remote through connectTo with syncFrom, or remote root through
							// connectFrom to local old.
							if (syncFrom == null && connectTo != null) {
								connectTo.writeFile(file, util.getFile(f.getF()));
							} else if (syncFrom == null) {
								util.copyFile(f.getF(), file, null);
							} else if (connectTo != null) {
								connectTo.copyRemoteFile(f.getF(), file, syncFrom);
							} else {
								util.copyFile(f.getF(), file, connectFrom);
							}
						}
						if (syncUtilListener != null) {
							// Size in MB is bytes / 1024 / 1024; for example 3145728 bytes gives
							// 3.0.
							syncUtilListener.checkFile(oldF != null ? oldF.getF() :  new File(dirOld, key), (double)f.getF().length() / 1024 / 1024, onlyReport, "not found");
						}
					} else {
						// Excluded directories are never created, and nothing is created in report
						// mode.
						if(!exc && !onlyReport) {
							file.mkdirs();
						}
					}
				} else if (!f.isDir() && !exclude.containsKey(oldF.getF())){
					// Non-directory present on both sides and not excluded by its old path: report
					// mode only compares, otherwise md5Check re-copies on a mismatch.
					if (onlyReport) {
						if (!md5Equals(f.getF(), oldF.getF(), isJar(f.getF()))) {
							noCopy = false;
							listmd5Mismatch.add(oldF.getF());
							if (syncUtilListener != null) {
								syncUtilListener.checkFile(oldF != null ? oldF.getF() :  new File(dirOld, key), (double)f.getF().length() / 1024 / 1024, onlyReport, "md5 mismatch");
							}
						}
					} else {
						md5Check(f.getF(), oldF.getF(), isJar(f.getF()));
					}
				}
				if (noCopy) {
					if (syncUtilListener != null) {
						syncUtilListener.checkFile(oldF != null ? oldF.getF() :  new File(dirOld, key), (double)f.getF().length() / 1024 / 1024, onlyReport, "found & md5 match");
					}
				}
			}
			
			it = mapOld.keySet().iterator();
			double mbDelete = 0;
			// In report mode this pass runs even when deleteOldNotExisting is false, so a report
			// always lists what would be deleted.
			if (deleteOldNotExisting || onlyReport) {
				while (it.hasNext()) {
					String key = it.next().toString();
					RemoteFile f = (RemoteFile) mapOld.get(key);
					// null means the entry exists only in old.
					RemoteFile rootF = (RemoteFile) mapRoot.get(key);
					if (key.indexOf("|-|") > 0) {
						key = key.replaceAll("\\|\\-\\|", ToSeperator);
					}
					if (rootF == null) {
						mbDelete = mbDelete + f.getF().length();
						if (onlyReport) {
							listDelete.add(f.getF());
						} else {
							// HashMap iteration order is unspecified, so a directory may be
							// reached before or after the files inside it.
							if (connectTo == null) {
								if (!f.isDir()) {
									f.getF().delete();
								} else {
									util.deleteAllFilesAndDirIfEmpty(f.getF());
								}
							} else {
								if (!f.isDir()) {
									connectTo.deleteFile(f.getF());
								} else {
									connectTo.deleteDir(f.getF());
								}
							}

						}
						if (syncUtilListener != null) {
							// rootF is null in this branch, so the reported path is dirOld plus
							// the key converted with ToSeperator.
							syncUtilListener.checkFile(rootF != null ? rootF.getF() :  new File(dirOld, key), (double)f.getF().length() / 1024 / 1024, onlyReport, "old unused");
						}
					}
				}
			}

		} finally {
			// Each connection is removed and its field nulled, so the next run starts with no
			// connection.
			if (this.connectTo != null) {
				this.connectTo.remove();
				this.connectTo = null;
			}
			if (this.connectFrom != null) {
				this.connectFrom.remove();
				this.connectFrom = null;
			}
		}
	}

	
	/**
	 * jar war equal for md5 check ?
	 * @param f
	 * @return
	 */
	private boolean isJar(File f) {
		// The match is case-sensitive: "a.jar" is true, "A.JAR" is false.
		return f.getName().endsWith(".jar") || f.getName().endsWith(".war");
	}
	
	/**
	 * Mirrors the syncDirs routing: both local compares through fscheck; otherwise a digest is
	 * fetched for each side from fscheck, connectTo or connectFrom and the arrays are compared
	 * with Arrays.equals.
	 */
	public boolean md5Equals(File f, File oldF, boolean isJar) throws Exception {
		if (this.connectTo == null && this.syncFrom == null) {
			return isJar ? this.fscheck.checkJarMd5(f, oldF) : this.fscheck.checkMd5(f, oldF, null);
		} else if (this.syncFrom == null) {
			byte[] md51 = isJar ? connectTo.getJarMd5For(oldF) : connectTo.getMd5For(oldF);
			byte[] md52 = isJar ? this.fscheck.getJarMd5For(f) : this.fscheck.getMd5For(f, null);
			return Arrays.equals(md51, md52);
		} else if (connectTo != null){
			byte[] md51 = isJar ? connectTo.getJarMd5For(oldF) : connectTo.getMd5For(oldF);
		    byte[] md52 = isJar ? connectTo.getRemoteJarMd5For(f, this.syncFrom) : connectTo.getRemoteMd5For(f, this.syncFrom);
		    return Arrays.equals(md51, md52);
		} else {
			byte[] md51 = isJar ? this.fscheck.getJarMd5For(oldF) : this.fscheck.getMd5For(oldF, null);
		    byte[] md52 = isJar ? connectFrom.getJarMd5For(f) : connectFrom.getMd5For(f);
		    return Arrays.equals(md51, md52);
		}
	}	
	
	/**
	 * Same four routing cases as md5Equals, and on a mismatch copies root over old with the
	 * transfer method that matches the case.
	 */
	public void md5Check(File f, File oldF, boolean isJar) throws Exception {
		if (this.connectTo == null && this.syncFrom == null) {
			boolean b = isJar ? this.fscheck.checkJarMd5(f, oldF) : this.fscheck.checkMd5(f, oldF, null);
			if (!b) {
				System.out.println("md5Check failed for >" + f);
				this.util.copyFile(f, oldF, connectTo);
			}
		} else if (this.syncFrom == null) {
			byte[] md51 = isJar ? connectTo.getJarMd5For(oldF) : connectTo.getMd5For(oldF);
			byte[] md52 = isJar ? this.fscheck.getJarMd5For(f) : this.fscheck.getMd5For(f, null);
			if (!Arrays.equals(md51, md52)) {
				this.connectTo.writeFile(oldF, this.util.getFile(f));
			}
		} else if (connectTo != null){
			byte[] md51 = isJar ? connectTo.getJarMd5For(oldF) : connectTo.getMd5For(oldF);
			byte[] md52 = isJar ? connectTo.getRemoteJarMd5For(f, this.syncFrom) : connectTo.getRemoteMd5For(f, this.syncFrom);
		    if (!Arrays.equals(md51, md52)) {
		    	connectTo.copyRemoteFile(f, oldF, this.syncFrom);
		    }
		} else {
			byte[] md51 = isJar ? this.fscheck.getJarMd5For(oldF) : this.fscheck.getMd5For(oldF, null);
			byte[] md52 = isJar ? connectFrom.getJarMd5For(f) : connectFrom.getMd5For(f);
			if (!Arrays.equals(md51, md52)) {
			    this.util.copyFile(f, oldF, this.connectFrom);
			}
		}
	}	
	
	/**
	 * Lists are emptied in place, so a list obtained earlier from a getter is emptied as well.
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
		// Returns the live list; the next syncDirs empties it.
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
	 * @return the syncUtilListener
	 */
	public SyncUtilListener getSyncUtilListener() {
		return syncUtilListener;
	}

	/**
	 * @param syncUtilListener the syncUtilListener to set
	 */
	public void setSyncUtilListener(SyncUtilListener syncUtilListener) {
		// Takes effect for any syncDirs call started afterwards.
		this.syncUtilListener = syncUtilListener;
	}
	
	
}
