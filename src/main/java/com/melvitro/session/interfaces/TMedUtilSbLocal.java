/*
 * Local business interface of the utility bean. Methods without a remoteRmiCfg act on the serving
 * host's files, and those with one forward to the server that the config names.
 */
package com.melvitro.session.interfaces;

import com.melvitro.util.DeleteInfo;

import java.io.File;
import java.util.HashMap;

import javax.ejb.Local;

@Local
public interface TMedUtilSbLocal {

	public DeleteInfo deleteDir(File dir) throws Exception;
	public byte[] getFile(File file) throws Exception;
	public void writeFile(File file, byte[] b) throws Exception;
	public boolean deleteFile(File file) throws Exception;
	public void copyFile(File in, File out) throws Exception;
	/**
	 * Closes the connections cached for the remote-config methods; UtilConnect.remove calls it on
	 * each peer.
	 */
	public void removeConnections() throws Exception;
	public void copyRemoteFile(File in, File out, String remoteRmiCfg) throws Exception;
	public byte[] getMd5For(File in) throws Exception;
	public byte[] getRemoteMd5For(File in, String remoteRmiCfg) throws Exception;
	public byte[] getJarMd5For(File in) throws Exception;
	public byte[] getRemoteJarMd5For(File in, String remoteRmiCfg) throws Exception;
	/**
	 * Scans dir on the remote server, while the next method scans it on the serving host.
	 */
	public HashMap convertRemoteDirToMap_remoteFile(File dir, boolean addDirs, String remoteRmiCfg) throws Exception;
	public HashMap convertDirToMap_remoteFile(File dir, boolean addDirs) throws Exception;
	public String getFileSeparator() throws Exception;
	public String getRemoteFileSeparator(String remoteRmiCfg) throws Exception;
	

}
