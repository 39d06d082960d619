/*
 * Writes a file by filling a uniquely named temporary file in the same directory and, in free,
 * renaming it onto the target file. openFile must run before free, because free works on the
 * temporary file that openFile names and opens. If the target already exists, handleOrigFileExists
 * moves it aside (when renameExisting is set) or deletes it. Failed renames and deletes are
 * retried up to WaitCnt times, sleeping WaitTime ms between tries.
 */
package com.melvitro.util.flreadwrite;

import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class FLWriterOld {
	
	private File flDir;
	private File tmpWriteFile;
	private File origFile;
	private String name;
	private OutputStream out;
	private boolean renameExisting;
		
	/**
	 * Retry count and pause in ms for the rename and delete loops; both constructors overwrite
	 * these defaults. With 100 and 100, one loop can wait about 100 * 100 ms = 10 s.
	 */
	private int WaitCnt = 100;
	private int WaitTime = 100;
	
	/**
	 * Set only after free has renamed the temporary file onto origFile.
	 */
	private boolean origFileWriten = false;

	public FLWriterOld(File flDir, String name, boolean renameExisting, int WaitCnt,int WaitTime) {
		this.WaitCnt = WaitCnt;
		this.WaitTime = WaitTime;
		this.name = name;
		this.flDir = flDir;
		this.renameExisting = renameExisting;
		this.origFile = new File(flDir,name);
	}
	public FLWriterOld(File file, boolean renameExisting, int WaitCnt,int WaitTime) {
		this.WaitCnt = WaitCnt;
		this.WaitTime = WaitTime;
		name = file.getName();
		this.flDir = file.getParentFile();
		this.renameExisting = renameExisting;
		this.origFile = new File(flDir,name);
	}
	/**
	 * True whenever the target is on disk, whether or not this instance wrote it.
	 */
	public boolean instanceExists() throws Exception {
		return origFile.exists();
	}
	public OutputStream openFile(ArchiveLogMessage log) throws Exception {
		// Each call builds a new name, so the retry below tries a different file.
		tmpWriteFile =  createTmpFileName("write");
		boolean fCreated = tmpWriteFile.createNewFile();
		if(fCreated) {
			out = new FileOutputStream(tmpWriteFile);
		} else {
			// wait
			log.addWarn("FLWriter.openFile... unable to create tmpWriteFile >"+tmpWriteFile.getAbsolutePath()+"....    wait "+WaitTime+" ms... ");
			// The name was taken: wait WaitTime ms, then call openFile again so it picks a fresh
			// name.
			Thread.sleep(WaitTime);
			// reopen
			out = openFile(log);
			if(out==null) {
				log.addError("FLWriter.openFile... unable to create tmpWriteFile >"+tmpWriteFile.getAbsolutePath());
				throw new Exception("FLWriter.openFile... unable to create tmpWriteFile >"+tmpWriteFile.getAbsolutePath());
			}
		}
		return out;
	}
	
	public void free(ArchiveLogMessage log) throws Exception {
		free(out, log, false);
	}
	public void free(OutputStream out, ArchiveLogMessage log, boolean error) throws Exception {
		if(out==null) { log.addError("can not free file "+tmpWriteFile.getAbsolutePath()+"...... outPutStream is null !!!!"); throw new Exception("can not free file "+tmpWriteFile.getAbsolutePath()+"...... outPutStream is null !!!!"); }
		// A close failure is only logged; the length check below still decides what happens.
		try {
			out.close();
		} catch (Exception ex) {
			log.addError("error closing tmpWriteFile output >"+tmpWriteFile.getAbsolutePath());
		}
		// An empty temporary file is deleted and never replaces origFile, so the old content
		// stays.
		if(tmpWriteFile.length()==0) {
			log.addFine("tmpWriteFile length 0 ... delete tmpWriteFile >"+tmpWriteFile.delete());
			log.addError("tmpWriteFile length 0 ... do not overwrite old OrigFile ..."+tmpWriteFile.getAbsolutePath());
			throw new Exception("tmpWriteFile length 0 ... delete tmpWriteFile ..."+tmpWriteFile.getAbsolutePath());
		}
		// With error set, the temporary file is discarded and origFile is left untouched.
		if(error) {
			log.addFine("error occurred delete tmpWriteFile >"+tmpWriteFile.delete());
			throw new Exception("error occurred ... delete tmpWriteFile  ..."+tmpWriteFile.getAbsolutePath());
		}
		// renameTo can fail when the target exists, so handleOrigFileExists clears the target
		// before the second try.
		if(!tmpWriteFile.renameTo(origFile)) {
			// is there already ...
			if(origFile.exists()) {
				handleOrigFileExists(log);
			} 
			if(!tmpWriteFile.renameTo(origFile)) {
				boolean renamed = false;
				int i = 0;
				for(;i<WaitCnt;i++) {
					log.addWarn("unable to rename try Nr. "+i+"  origFile >"+origFile.getAbsolutePath() );
					if(origFile.exists()) {
						handleOrigFileExists(log);
					} 
					renamed = tmpWriteFile.renameTo(origFile);
					if(renamed) { origFileWriten = true; break; }
					log.addWarn("######## try Nr. "+i+" failed ... wait "+WaitTime+" ms   origFile >"+origFile.getAbsolutePath() );
					Thread.sleep(WaitTime);
				}
				// After WaitCnt failed tries the temporary file is deleted, so no stray temporary
				// file is left behind.
				if(!renamed) {
					log.addFine("delete tmpWriteFile >"+tmpWriteFile.delete());
					log.addError("unable to rename tmpWriteFile >"+tmpWriteFile.getAbsolutePath() + " to origFile >"+origFile.getAbsolutePath() );
					throw new Exception("unable to rename tmpWriteFile >"+tmpWriteFile.getAbsolutePath() + " to origFile >"+origFile.getAbsolutePath() );
				}  else {
					origFileWriten = true;
				}
			} else {
				origFileWriten = true;
			}
		} else {
			origFileWriten = true;
		}
	}
	
	private void handleOrigFileExists(ArchiveLogMessage log) throws Exception {
		
		// Moves the old file to a name ending in ".oldOrig", which keeps its content.
		if(renameExisting) {
			File tmpFile = createTmpFileName("oldOrig");
			if(!origFile.renameTo(tmpFile)) {
				boolean renamed = false;
				int i=0;
				for(;i<WaitCnt; i++) {
					log.addWarn("unable to rename.. try Nr. "+i+"  origFile >"+origFile.getAbsolutePath());
					renamed = origFile.renameTo(tmpFile);
					if(renamed) break;
					log.addWarn("######## rename try Nr. "+i+" failed ... wait "+WaitTime+" ms.  origFile >"+origFile.getAbsolutePath());
					Thread.sleep(WaitTime);
				}
				if(!renamed) {
					log.addFine("delete tmpWriteFile >"+tmpWriteFile.delete());
					log.addError("unable to rename OrigFile to tmpFile >"+tmpFile.getAbsolutePath());
					throw new Exception("unable to rename OrigFile to tmpFile >"+tmpFile.getAbsolutePath());
				}  
			} 
		}
		
		// After a successful move, origFile is gone, so delete returns false, exists is false and
		// the retry loop is skipped.
		if(!origFile.delete() && origFile.exists()) {
			boolean deleted = false;
			int i = 0;
			for(;i<WaitCnt; i++) {
				log.addWarn("unable to delete.. try Nr. "+i+"  origFile >"+origFile.getAbsolutePath());
				deleted = origFile.delete();
				// A try counts as done if delete returned true or the file no longer exists.
				deleted = deleted ? deleted : !origFile.exists();
				if(deleted) break;
				log.addWarn("######## delete try Nr. "+i+" failed ... wait "+WaitTime+" ms.  origFile >"+origFile.getAbsolutePath());
				Thread.sleep(WaitTime);
			}
			if(!deleted) {
				log.addFine("delete tmpWriteFile >"+tmpWriteFile.delete());
				log.addError("unable to delete old OrigFile >"+origFile.getAbsolutePath());
				throw new Exception("unable to delete old OrigFile >"+origFile.getAbsolutePath());
			}
		} 
	}
	
	private File createTmpFileName(String pref) {
		// For name "a.dcm" and pref "write" this gives "a.dcm.Tmp.<ms>.hc.<hash>.write"; the time
		// and the hash of a fresh Object make clashes unlikely.
		return new File(flDir, this.name+".Tmp."+System.currentTimeMillis()+".hc."+(new Object()).hashCode() + "."+pref);
	}
	public boolean isOrigFileWriten() {
		return origFileWriten;
	}
	public File getOrigFile() {
		return origFile;
	}
}
