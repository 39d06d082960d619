/*
 * Exception that records a failed store step as a type code, a fixed name for that code, and the
 * cause's message and stack trace as strings, and logs all of it when it is built. write
 * serialises the whole object, together with the holders passed in, to a new file under saveDir,
 * and read loads such a file back, so a failed batch and its error are kept on disk. Errors raised
 * while the constructor builds the record are caught and logged rather than thrown.
 */
package com.melvitro.data.db;

import com.spirit.xds.codes.mapping.ArchiveCodeMapper;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.base.holder.DtoHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;

public class StoreDBManagException extends Exception implements Serializable {

	private static final long serialVersionUID = 301077366599181567L;

	/**
	 * Resolved once at class load, and the static block creates it, so write can open new files in
	 * it.
	 */
	private static final File saveDir = ArchiveCodeMapper.instance().getPropFile(
			"StoreDBManagExceptions", "StoreDBManagExceptions",
			"|StoreDBManagExceptions");
	static {
		saveDir.mkdirs();
	}
	private int exceptionType = -1;
	private String intMessage = "";
	private String exceptionMessage = "";
	private String exceptionStackTrace = "";
	private ArrayList<DtoHolder> listHolders;

	/**
	 * Type codes 0 to 9; the constructor maps each one to its own name in intMessage, and any
	 * other value leaves intMessage empty.
	 */
	public static final int ExceptionMergeDtoHolders = 0;
	public static final int UnknownStoreDBManagException = 1;
	public static final int ExceptionAddIdsToMapAndCreateHandles = 2;
	public static final int ExceptionDtoConnect_create = 3;
	public static final int ExceptionHandleSelectSessions = 4;
	public static final int ExceptionMergeSelectSessions = 5;
	public static final int ExceptionMergeDBSelectsToMemHolder = 6;
	public static final int ExceptionHandleNoPatientUpdate = 7;
	public static final int ExceptionSetRelatedCounts = 8;
	public static final int ExceptionHandleInsertSessions = 9;



	public StoreDBManagException() {
	}

	public StoreDBManagException(int type, Exception e, ArchiveLogMessage log) {
		try {
			exceptionType = type;
			// May be null when the cause carries no message.
			exceptionMessage = e.getMessage();
			StringWriter sw = new StringWriter();
			// Captures the full trace as a string, which getExceptionStackTrace and toString
			// return.
			e.printStackTrace(new PrintWriter(sw));
			exceptionStackTrace = sw.toString();
			if (type == ExceptionMergeDtoHolders) {
				intMessage = "ExceptionMergeDtoHolders";
			} else if (type == UnknownStoreDBManagException) {
				intMessage = "UnknownStoreDBManagException";
			} else if (type == ExceptionAddIdsToMapAndCreateHandles) {
				intMessage = "ExceptionAddIdsToMapAndCreateHandles";
			} else if (type == ExceptionDtoConnect_create) {
				intMessage = "ExceptionDtoConnect_create";
			} else if (type == ExceptionHandleSelectSessions) {
				intMessage = "ExceptionHandleSelectSessions";
			} else if (type == ExceptionMergeSelectSessions) {
				intMessage = "ExceptionMergeSelectSessions";
			} else if (type == ExceptionMergeDBSelectsToMemHolder) {
				intMessage = "ExceptionMergeDBSelectsToMemHolder";
			} else if (type == ExceptionHandleNoPatientUpdate) {
				intMessage = "ExceptionHandleNoPatientUpdate";
			} else if (type == ExceptionSetRelatedCounts) {
				intMessage = "ExceptionSetRelatedCounts";
			} else if (type == ExceptionHandleInsertSessions) {
				intMessage = "ExceptionHandleInsertSessions";
			}
			
			log.addError("Exception !!!!!! StoreDBManagException ------------------------- ");
			log.addError("exceptionMessage >" + exceptionMessage);
			log.addError("intMessage >" + intMessage);
			log.addError("exceptionType >" + type);
			log.addError("StackTrace : ");
			log.addError("StackTrace : ", e);
			log.addError("StoreDBManagException ----------------------------------------------------");
		} catch (Exception ee) {
			log.addError("error StoreDBManagException ", ee);
		}
	}

	/**
	 * Keeps the given list by reference and changes each holder in place, clearing its keys with
	 * clearHolderPksAndForeignKeys(1) before anything is written, so the caller's holders are
	 * altered even if the write fails. The file name carries the current milliseconds, and
	 * everything reachable from this object, including the holders, must be serialisable.
	 */
	public void write(ArrayList<DtoHolder> listHolders, ArchiveLogMessage log) throws Exception {
		long stop = System.currentTimeMillis();
		this.listHolders = listHolders;
		for ( int i = 0; i < this.listHolders.size(); i++ ) {
			this.listHolders.get(i).clearHolderPksAndForeignKeys(1);
		}
		File f = new File(saveDir, "StoreDBError" + System.currentTimeMillis() + ".StoreDBErr");
		try (FileOutputStream out = new FileOutputStream(f); ObjectOutputStream objOut = new ObjectOutputStream(out)) {
			objOut.writeObject(this);
		} catch (Exception e) {
			// no partial record is left behind
			f.delete();
			throw e;
		}
		log.addInfo("StoreDBManagException write to file in :" + (System.currentTimeMillis() - stop));
	}

	/**
	 * Deserialises a file produced by write; log may be null, and a file holding another type
	 * fails the cast with a ClassCastException.
	 */
	public static StoreDBManagException read(File f, ArchiveLogMessage log) throws Exception {
		long stop = System.currentTimeMillis();
		StoreDBManagException dbManagEx = null;
		try (FileInputStream in = new FileInputStream(f); ObjectInputStream objIn = new ObjectInputStream(in)) {
			dbManagEx = (StoreDBManagException) objIn.readObject();
		}
		if (log != null) {
			log.addInfo("StoreDBManagException read to file in :" + (System.currentTimeMillis() - stop));
		}
		return dbManagEx;
	}

	public String getIntMessage() {
		return intMessage;
	}

	public String getExceptionStackTrace() {
		return exceptionStackTrace;
	}

	public int getExceptionType() {
		return exceptionType;
	}

	public static File getSaveDir() {
		return saveDir;
	}

	/**
	 * Null unless this object was passed through write or loaded by read.
	 */
	public ArrayList getListHolders() {
		return listHolders;
	}

	public String getExceptionMessage() {
		return exceptionMessage;
	}
	
	@Override
	public String toString(){
		return "exceptionStackTrace = " + exceptionStackTrace + "\n" +
		"exceptionMessage = " + exceptionMessage + "\n" +
		"exceptionType = " + exceptionType + "\n" +
		"intMessage = " + intMessage;
	}
}
