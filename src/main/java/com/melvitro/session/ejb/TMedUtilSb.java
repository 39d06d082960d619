/*
 * Stateless bean that carries out file work on its own host through Util and FSCheck. Each method
 * taking a remote config opens a UtilConnect to that server, caches it in mapConnection and calls
 * the matching local-only method there. removeConnections closes and forgets these cached links.
 */
package com.melvitro.session.ejb;

import com.melvitro.session.UtilConnect;
import com.melvitro.session.interfaces.TMedUtilSbLocal;
import com.melvitro.session.interfaces.TMedUtilSbRemote;
import com.melvitro.util.DeleteInfo;
import com.melvitro.util.Util;
import com.melvitro.util.consistency.FSCheck;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;

@Stateless
@EJB(name = "java:app/tmed/utilsb", beanInterface = TMedUtilSbLocal.class)
@TransactionManagement(TransactionManagementType.BEAN)
public class TMedUtilSb implements TMedUtilSbLocal,TMedUtilSbRemote {

	@Override
	public DeleteInfo deleteDir(File dir) throws Exception{
		Util util = new Util();
		return util.deleteAllFilesAndParentsIfEmpty(dir);
	}
	@Override
	public byte[] getFile(File file) throws Exception {
		return new Util().getFile(file);
	}
	@Override
	public void writeFile(File file, byte[] b) throws Exception{
		new Util().writeFile(file,b);
	}
	@Override
	public boolean deleteFile(File file) throws Exception{
		// Reports failure as false from File.delete rather than by throwing.
		return file.delete();
	}
	@Override
	public void copyFile(File in, File out) throws Exception {
		Util util = new Util();
		// The local copy passes null as the connection, while copyRemoteFile passes a live
		// connection to the other server.
		util.copyFile(in, out,null);
	}
	
	
	// connections to remote servers, keyed by their rmi server configuration
	private HashMap mapConnection = new HashMap();
	
	/**
	 * The connection is created lazily per config; if create throws, nothing is stored, so the
	 * next call tries again.
	 */
	private UtilConnect getConnection(String rmiServerCfg) throws Exception{
		UtilConnect connect = (UtilConnect)this.mapConnection.get(rmiServerCfg);
		if (connect == null){
			connect = new UtilConnect(rmiServerCfg);
			connect.create();
			this.mapConnection.put(rmiServerCfg,connect); 
		}
		return connect;
	}
	@Override
	public void removeConnections() {
		// Each remove calls removeConnections on the peer bean, so cleanup also reaches that
		// server's cache; a failing entry is printed and the loop goes on.
		Iterator it = this.mapConnection.keySet().iterator();
		while(it.hasNext()){
			try {
				String key = it.next().toString();
				((UtilConnect)this.mapConnection.get(key)).remove();
			} catch (Exception e){e.printStackTrace();}
		}
		// Cleared even when some removes failed, so later calls build fresh connections.
		this.mapConnection.clear();
	}
	
	@Override
	public void copyRemoteFile(File in, File out, String remoteRmiCfg) throws Exception{
		Util util = new Util();
		util.copyFile(in,out,getConnection(remoteRmiCfg));
	}
	@Override
	public byte[] getMd5For(File in) throws Exception{
		return new FSCheck().getMd5For(in,null);
	}
	@Override
	public byte[] getRemoteMd5For(File in, String remoteRmiCfg) throws Exception{
		UtilConnect connect = getConnection(remoteRmiCfg);
		return connect.getMd5For(in);
	}
	@Override
	public byte[] getJarMd5For(File in) throws Exception{
		return new FSCheck().getJarMd5For(in);
	}
	@Override
	public byte[] getRemoteJarMd5For(File in, String remoteRmiCfg) throws Exception{
		UtilConnect connect = getConnection(remoteRmiCfg);
		return connect.getJarMd5For(in);
	}
	@Override
	public HashMap convertRemoteDirToMap_remoteFile(File dir, boolean addDirs, String remoteRmiCfg) throws Exception {
		UtilConnect connect = getConnection(remoteRmiCfg);
		
		// Runs the local-only directory scan on the remote bean, so dir is a path on that server.
		return connect.convertDirToMap_RemoteFile(dir,addDirs);

	}
	@Override
	public HashMap convertDirToMap_remoteFile(File dir, boolean addDirs) throws Exception {
		Util util = new Util();
		// The scan starts from a new empty map on each call.
		return util.convertDirToMap_RemoteFile(dir, new HashMap(), addDirs);

	}
	@Override
	public String getFileSeparator() throws Exception {
		// Builds a one-character string such as "/" on Unix-like hosts.
		return File.separatorChar+"";
	}
	@Override
	public String getRemoteFileSeparator(String remoteRmiCfg) throws Exception {
		UtilConnect connect = getConnection(remoteRmiCfg);
		return connect.getFileSeparator();
	}
}
