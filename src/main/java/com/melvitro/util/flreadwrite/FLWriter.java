package com.melvitro.util.flreadwrite;

import com.melvitro.archive.log.ArchiveLogMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Writes a file through a '.write' file that is renamed to a '.flush' file when done. <br>
 * 
 * 1. constructor => new FLWriter(file, log) creates the '.write' file if the original file does not exist <br>
 * 1.2 method => openFile(log) opens a FileOutputStream on the '.write' file <br>
 * 1.3 method => free(log) closes the stream and renames the '.write' file to the '.flush' file <br>
 *  
 * 2. method => isOrigFileWriten
 */
public class FLWriter {
	private File origFile;
	private File writeFile;
	private File flushFile;
	private OutputStream out;
	private boolean origFileWriten = false;
	private boolean origFileCreated = false;

	public static final String FLWriter_WRITE_EXTENSION = ".write";
	public static final String FLWriter_FLUSH_EXTENSION = ".flush";
	public static final String FLWriter_RESEND_EXTENSION = ".resend";

	public String lastUsedFileExt = null;
	/**
	 * creates the '.write' file if the original file does not exist yet;
	 * fails if the '.flush' file already exists
	 */
	public FLWriter(File file, ArchiveLogMessage log) throws Exception {
		if(file==null) { throw new Exception("FLWriter -> file is NULL"); }
		// file must have a parent directory that already exists.
		if(file.getParentFile()==null || !file.getParentFile().exists()) { throw new Exception("FLWriter -> parent dir does NOT exists, file :"+file.getAbsolutePath()); }
		origFile = file;
		writeFile = new File(file.getParentFile(), file.getName()+FLWriter_WRITE_EXTENSION);
		flushFile = new File(file.getParentFile(), file.getName()+FLWriter_FLUSH_EXTENSION);
		// An existing '.flush' file for this name blocks any new writer.
		if(flushFile.exists()) { throw new Exception("FLWriter -> flushFile.exists() :"+flushFile.getAbsolutePath());  }
		if(!origFile.exists()) {
			try {
				// createNewFile returns false when the '.write' file already exists.
				// origFileCreated then stays false and instanceExists() returns true.
				origFileCreated = writeFile.createNewFile();
			} catch (Exception e) {
				throw new Exception("FLWriter unable createNewFile :"+writeFile.getAbsolutePath() + ", err:"+e.getMessage(), e);
			}
			log.addInfo("FLWriter -> created file :"+writeFile.getAbsolutePath());
		} else {
			// No '.write' file is created here, so origFileCreated stays false.
			log.addInfo("FLWriter -> orgFile EXISTS :"+writeFile.getAbsolutePath());
		}
	}
	/**
	 * @return true if the write file was not created by this instance
	 * @throws Exception
	 */
	public boolean instanceExists() throws Exception {
		return !origFileCreated;
	}

	/**
	 * @return FileOutputStream(writeFile) for original filename, but with '.write' extension
	 * @throws Exception
	 */
	public OutputStream openFile(ArchiveLogMessage log) throws Exception {
		// Creates or truncates the '.write' file, whether or not the constructor created it.
		out = new FileOutputStream(writeFile);
		lastUsedFileExt = FLWriter_WRITE_EXTENSION;
		return out;
	}
	/**
	 * close current output and rename writeFile to flushFile ( add '.flush' extension )
	 * @throws Exception
	 */
	public void free(ArchiveLogMessage log) throws Exception {
		// Works only after openFile; otherwise out is null and this throws.
		free(out, log, false);
	}
	/**
	 * @param error -> if true .... delete flush and write file
	 * @throws Exception
	 */
	public void free(OutputStream out, ArchiveLogMessage log, boolean error) throws Exception {
		if(out==null) { log.addError("can not free file "+origFile.getAbsolutePath()+"...... outPutStream is null !!!!"); throw new Exception("can not free file "+origFile.getAbsolutePath()+"...... outPutStream is null !!!!"); }
		try {
			out.close();
			log.addInfo("FLWriter.free -> rename :"+writeFile.getName()+ " TO :"+flushFile.getName());
			// The rename result is not used. If the rename fails, flushFile.length() is 0 and the
			// check below deletes both files and throws.
			writeFile.renameTo(flushFile);
			lastUsedFileExt = FLWriter_FLUSH_EXTENSION;
		} catch (Exception ex) {
			log.addError("error closing origFile output >"+origFile.getAbsolutePath());
			throw new Exception("error closing origFile output >"+origFile.getAbsolutePath());
		}
		// Empty output never stays as a '.flush' file.
		if(flushFile.length()==0) {
			log.addFine("tmpWriteFile length 0 ... delete flushFile >"+flushFile.delete());
			log.addFine("tmpWriteFile length 0 ... delete writeFile >"+writeFile.delete());
			throw new Exception("tmpWriteFile length 0 ... delete writeFile ..."+flushFile.getAbsolutePath());
		}
		// error is checked only after a non-empty flush. It returns without an exception, and
		// origFileWriten stays false.
		if(error) {
			log.addFine("error occurred delete flushFile >"+flushFile.delete());
			log.addFine("error occurred delete writeFile >"+writeFile.delete());
			return;
		}
		origFileWriten = true;
	}

	/** was original orig  file written */
	public boolean isOrigFileWriten() {
		return origFileWriten;
	}
	/** original file Ojekt */
	public File getOrigFile() {
		return origFile;
	}
	public boolean isOrigFileCreated() {
		return origFileCreated;
	}
	public File getWriteFile() {
		return writeFile;
	}
	public File getFlushFile() {
		return flushFile;
	}
	public String getLastUsedFileExt() {
		return lastUsedFileExt;
	}
}
