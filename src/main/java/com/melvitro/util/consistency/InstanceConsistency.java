/*
 * Holds the check state of one instance: its identifiers, expected MD5 as a hex string, file
 * location, a numeric status and a fail reason. FSCheck reads the file and expected hash from it
 * and writes the status and reason back when a check fails.
 */
package com.melvitro.util.consistency;

import java.io.File;

public class InstanceConsistency {
    private String instanceUID;
    private String classUID;
    private String md5;
    private File file = null;
    private int status = 272;
    private String failReason = "ProcessingFailure";
    
    public InstanceConsistency(String instanceUID, String classUID) {
        this.instanceUID = instanceUID;
        this.classUID = classUID;
        // This overrides the field default, so every new object starts with a non-null fail
        // reason, which FSCheck treats as an earlier failure.
        failReason = "noSuchObject";
    }
    
	@Override
	public String toString(){
    	String sDir= "";
	    if(file != null ) sDir = file.getAbsolutePath();
	    return "instanceUID = '" + instanceUID + "'  classUID = '" +classUID+ "'  md5 = '" +md5+ "'  file = '" +sDir+ "'  failReason = '" +failReason+ "'\n";
	 }
    
    
	public String getClassUID() {
		return classUID;
	}
	public void setClassUID(String classUID) {
		this.classUID = classUID;
	}
	public String getFailReason() {
		return failReason;
	}
	public void setFailReason(String failReason) {
		this.failReason = failReason;
	}
	public String getInstanceUID() {
		return instanceUID;
	}
	public void setInstanceUID(String instanceUID) {
		this.instanceUID = instanceUID;
	}
	public File getFile() {
		return file;
	}
	public void setFile(File file) {
		this.file = file;
	}
	public String getMd5() {
		return md5;
	}
	// Converts the hex md5 string into its 16 bytes
	public byte[] getFileMd5() {
		char[] md5C = md5.toCharArray();
		byte[] retval = new byte[16];
		// md5 must hold at least 32 hex digits; each pair becomes one byte, e.g. "0a" gives (0 <<
		// 4) + 10 = 10 and "ff" gives 255, stored as -1.
		for (int i = 0; i < retval.length; i++)
			retval[i] = (byte) ((Character.digit(md5C[i << 1], 16) << 4) + Character
					.digit(md5C[(i << 1) + 1], 16));
		return retval;
	}
	public void setMd5(String md5) {
		this.md5 = md5;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}

}
