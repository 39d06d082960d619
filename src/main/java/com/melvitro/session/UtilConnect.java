/*
 * Holds one lookup of the utility bean for a given rmi server config and forwards file, checksum
 * and separator calls to it. create must succeed before any delegating method is used, because
 * they call the bean field directly. remove tells the bean to drop its own outgoing connections
 * and then forgets the reference. The bean itself uses this class to reach other servers, so calls
 * can chain across hosts.
 */
package com.melvitro.session;

import com.melvitro.ejb.EjbContextJndiHolder;
import com.melvitro.session.interfaces.TMedUtilSbLocal;
import com.melvitro.util.DeleteInfo;

import java.io.File;
import java.util.HashMap;

public class UtilConnect {
	private TMedUtilSbLocal tMedUtilSb = null;
	private String rmiServerCfg = null;
	
	/**
	 * Defaults to true; when false, a failed lookup resets the naming context once and fails at
	 * once.
	 */
	private boolean useRetry = true;

	
	
	public UtilConnect(String rmiServerCfg) {
		super();

		this.rmiServerCfg = rmiServerCfg;
	}


	
	public void create() throws Exception {
		create(0);
	}
	// looks up the bean; on failure re-initialises the context and retries up to three times with growing delays
	private void create(int reTry) throws Exception {
		long stop = System.currentTimeMillis();
		System.out.println("UtilConnect ............HostPort >"+this.rmiServerCfg);
		// Set before the try so the catch can hand the same name to reInit.
		String usedJNDI="";
		try {
			usedJNDI="java:app/tmed/utilsb";
			tMedUtilSb 	= (TMedUtilSbLocal)EjbContextJndiHolder.getReference(TMedUtilSbLocal.class, usedJNDI,this.rmiServerCfg);
		}
		catch (Exception e) {
			System.out.println("\n\n\n ------- UtilConnect.create EJP Exception ..... "+e.getMessage()+" -------\n\n\n.");
			System.out.println("UtilConnect create EJP Exception .....");
			   
			// The count rises per failure: the first failure sleeps 500 ms, the second 1500 ms and
			// the third 5000 ms; the fourth makes it 4 and rethrows, so there are at most four
			// lookups.
			reTry++;
			if (!useRetry){
				EjbContextJndiHolder.reInit(usedJNDI, this.rmiServerCfg);
				throw e;
			}
			if (reTry > 3) {
				System.out.println("UtilConnect create EJP Exception no more retry.....");
				throw e;
			}
			// An interrupted sleep is only printed, and the retry still goes ahead.
			try {
				if (reTry == 1) {
					System.out.println("create EJP Exception  retry Nr 1 ....sleep 500 ms ... ");
					Thread.sleep(500);
				}
				if (reTry == 2) {
					System.out.println("create EJP Exception  retry Nr 2 ....sleep 1500 ms ... ");
					Thread.sleep(1500);
				}
				if (reTry == 3) {
					System.out.println("create EJP Exception  retry Nr 3 ....sleep 5000 ms ... ");
					Thread.sleep(5000);
				}
			}
			catch (Exception ee){ee.printStackTrace();}
			
			
			System.out.println("UtilConnect create EJP Exception .. retry .... \n ...... reinit naming.Context and PortableRemoteObject ");
			System.out.println("UtilConnect create try recreate .... \n ...... naming.Context >"+usedJNDI+"   HostPort >"+this.rmiServerCfg);
			EjbContextJndiHolder.reInit(usedJNDI, this.rmiServerCfg);
			// This call sits inside the catch, so an exception from the last attempt passes out
			// through every earlier frame and skips their timing lines; on success each frame
			// prints its own timing line.
			create(reTry);
		}
		System.out.println("Time-Check Breakpoint:  UtilConnect.create in "+(System.currentTimeMillis()-stop));
	}
	
	/**
	 * Safe to call twice because of the null check; a failing removeConnections is printed and the
	 * reference is still cleared.
	 */
	public void remove() throws Exception {
		long stop = System.currentTimeMillis();
		if (this.tMedUtilSb != null) {
			try {
			tMedUtilSb.removeConnections();
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.out.println("******Connect******  UtilConnect.remove with EjbRemote STATELESS_SB !!!!!!!!!");
			tMedUtilSb 	= null;
		}
		System.out.println("Time-Check Breakpoint:  UtilConnect.remove in "+(System.currentTimeMillis()-stop));	
	}


	public byte[] getFile(File file) throws Exception {
		return tMedUtilSb.getFile(file);
	}

	public DeleteInfo deleteDir(File file) throws Exception {
		return tMedUtilSb.deleteDir(file);
	}

	public boolean deleteFile(File file) throws Exception {
		return tMedUtilSb.deleteFile(file);
	}

	public void writeFile(File file, byte[] b) throws Exception {
		 tMedUtilSb.writeFile(file,b);
		
	}
	public void copyFile(File in, File out) throws Exception {
		this.tMedUtilSb.copyFile(in, out);
	}
	public byte[] getMd5For(File f) throws Exception {
		return this.tMedUtilSb.getMd5For(f);
	}
	/**
	 * The remote config is passed on to the bean, which opens its own connection to that server
	 * and asks it for the checksum.
	 */
	public byte[] getRemoteMd5For(File f, String rmiServerCfgRemote) throws Exception {
		return this.tMedUtilSb.getRemoteMd5For(f,rmiServerCfgRemote);
	}
	public byte[] getJarMd5For(File f) throws Exception {
		return this.tMedUtilSb.getJarMd5For(f);
	}
	public byte[] getRemoteJarMd5For(File f, String rmiServerCfgRemote) throws Exception {
		return this.tMedUtilSb.getRemoteJarMd5For(f,rmiServerCfgRemote);
	}
	public void copyRemoteFile(File in, File out, String rmiServerCfgRemote) throws Exception {
		this.tMedUtilSb.copyRemoteFile(in,out,rmiServerCfgRemote);
	}
	public HashMap convertRemoteDirToMap_RemoteFile(File dir, boolean addDirs, String rmiServerCfgRemote) throws Exception {
		// Logs both ends, because the directory is read on the remote server and not on this one.
		System.out.println("UtilConnect convertRemoteDirToMap local dir "+dir.getAbsolutePath()+" local rmiSrv >" + this.rmiServerCfg+" remote rmiSrv "+rmiServerCfgRemote);
		return this.tMedUtilSb.convertRemoteDirToMap_remoteFile(dir,addDirs,rmiServerCfgRemote);
	}
	public HashMap convertDirToMap_RemoteFile(File dir, boolean addDirs) throws Exception {
		System.out.println("connect convertDirToMap local dir "+dir.getAbsolutePath()+" rmiSrv >"+this.rmiServerCfg);
		return this.tMedUtilSb.convertDirToMap_remoteFile(dir,addDirs);
	}
	public String getFileSeparator() throws Exception {
		return this.tMedUtilSb.getFileSeparator();
	}
	public String getRemoteFileSeparator(String rmiServerCfgRemote) throws Exception {
		return this.tMedUtilSb.getRemoteFileSeparator(rmiServerCfgRemote);
	}
	public boolean isUseRetry() {
		return useRetry;
	}


	public void setUseRetry(boolean useRetry) {
		this.useRetry = useRetry;
	}






	
}
