// Stand-in for the maker's cluster library com.spirit.groups.util (not served by any registry): a
// lock file that the nodes sharing a file system take in turn, held through a FileChannel lock (the
// operating system drops it when the holding process ends, so no stale lock is left to break).
package com.spirit.groups.util;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

public class SFileLock {

	private File file;
	private String ownerName;
	private RandomAccessFile raf;
	private FileLock lock;

	public SFileLock(File file, String ownerName) {
		this.file = file;
		this.ownerName = ownerName;
	}

	/** Takes the lock, waiting while another process holds it, and writes the owner into the file. */
	public void tryLockFileForced() throws Exception {
		raf = new RandomAccessFile(file, "rw");
		try {
			lock = raf.getChannel().lock();
			raf.setLength(0);
			raf.write((ownerName + "\n").getBytes());
		} catch (Exception e) {
			raf.close();
			throw e;
		}
	}

	/** Releases the lock; closeFile also closes the file. */
	public void releaseFileLock(boolean closeFile) throws Exception {
		if (lock != null)
			lock.release();
		lock = null;
		if (closeFile)
			raf.close();
	}

	public File getFile() {
		return file;
	}
}
