/*
 * Checks that the files behind a set of instances still match their recorded MD5 sums, and offers
 * the same MD5 helpers for plain files and jar archives. checkFs walks every entry of the map's
 * all-instances table and skips entries that already carry a fail reason. It hashes each remaining
 * file through getMd5For, which streams it through a DigestInputStream and readOut. A missing file
 * or a hash failure moves the entry from the success map to the failed map in place, and the same
 * map object is returned.
 */
package com.melvitro.util.consistency;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.util.flreadwrite.FLReader;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.dcm4che.data.DcmParserFactory;

public class FSCheck {
	public static final DcmParserFactory paf = DcmParserFactory.getInstance();
	/**
	 * The success map is only removed from here, never added to, so the caller must fill it
	 * beforehand for it to list the passing instances.
	 */
	public InstanceConsistencyMap checkFs(InstanceConsistencyMap instanceConsistencyMap, ArchiveLogMessage	log) {
		long start = System.currentTimeMillis();
		log.addInfo("FSCheck: start checking FS ... instCount >"+instanceConsistencyMap.getAllInstances().size());
		HashMap allInstances = instanceConsistencyMap.getAllInstances();
		Iterator ite = allInstances.keySet().iterator();
		String key = null;
		InstanceConsistency instCons = null;
		File f;
		double sizeChecked = 0d;
		while (ite.hasNext()) {
			key = ite.next().toString();
			instCons = (InstanceConsistency)allInstances.get(key);
			// An entry is hashed only when its fail reason is null; the InstanceConsistency
			// constructor sets a non-null reason, so the caller must clear it with
			// setFailReason(null) or the entry is skipped here.
			if(instCons.getFailReason()!=null) {
				log.addWarn("FSCheck !!!!! previous (may be DB ?? ) !!!!! FailReason for instance found ... no fs check !!! \n InstanceConsistency = "+instCons);
				continue;
			}
			f = instCons.getFile();
			// Paths starting with "http" skip the existence test, and getMd5For reads such a
			// source to its end instead of up to a known length.
			if(f.getPath().startsWith("http") || f.exists()) {
				try {
					checkMd5(instCons.getFileMd5(), f, log);
					sizeChecked+=f.length();
				}catch(Exception e) {
					// For a mismatch the reason reads "MD5 mismatch in instance <uid>"; failures
					// while opening or reading carry their own exception message.
					instCons.setFailReason(e.getMessage()+" in instance "+instCons.getInstanceUID());
					instCons.setStatus(272);
					instanceConsistencyMap.getSuccesInstances().remove(key);  //remove from successlist
					instanceConsistencyMap.getFailedInstances().put(key, instCons);
					log.addError("FSCheck: Md5 check error '"+e.getMessage()+"' ... on instance : \n"+instCons,e);
				}
			}else {
				// A missing local file is never hashed and gets status 274, unlike the 272 set for
				// hash failures.
				instCons.setFailReason("FileNotFound : "+f.getAbsolutePath());
				instCons.setStatus(274);
				instanceConsistencyMap.getSuccesInstances().remove(key);  //remove from successlist
				instanceConsistencyMap.getFailedInstances().put(key, instCons);
				log.addWarn("FSCheck: FileNotFound : \n"+instCons);
			}
		}
		double duration = System.currentTimeMillis() - start;
		log.addInfo("FSCheck: check all files in >"+duration+" size = "+allInstances.size());
		double sizeCheckedMb = sizeChecked/1024d/1024d;
		log.addInfo("FSCheck: mb Checked = "+sizeCheckedMb+" mb/sec. = "+(sizeCheckedMb/(duration/1024)) );
		if(instanceConsistencyMap.getFailedInstances().size()>0) {
			log.addWarn("FSCheck: one or more instances not Succes checked on FS !!!! : \n"+instanceConsistencyMap.getFailedInstances());
		}else {
			log.addInfo("FSCheck: all instances checked successfully on FS !!! size = "+instanceConsistencyMap.getAllInstances().size());
		}
		return instanceConsistencyMap;
	}
	
	/**
	 * Throws rather than returning false so that checkFs can record the exception message as the
	 * fail reason.
	 */
	public void checkMd5(byte[] mdf5File, File f, ArchiveLogMessage log) throws Exception {
		byte[] md5 = getMd5For(f, log);
		if (!Arrays.equals(md5, mdf5File))
			throw new IOException("MD5 mismatch");
	}
	
	public boolean checkMd5(File f1, File f, ArchiveLogMessage log) throws Exception {
		byte[] md51 = getMd5For(f1, log);
		byte[] md52 = getMd5For(f, log);		
		if (!Arrays.equals(md51, md52))
			return false;
		return true;
	}
	
	public byte[] getMd5For(File f, ArchiveLogMessage log) throws Exception {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
		// Closing the DigestInputStream in the finally block also closes this buffered stream and
		// the stream beneath it.
		BufferedInputStream in = new BufferedInputStream(new FLReader().openInput(f, log));		
		DigestInputStream dis = new DigestInputStream(in, md);
		try {
			// http sources have no known length, so they are read to the end
			readOut(dis,
					f.getPath().startsWith("http") ? -1 : (int) f.length());
		} finally {
			try {
				dis.close();
			} catch (IOException ignore) {
			}
		}
		// The digest covers only the bytes readOut pulled through the stream, which for a local
		// file means its first f.length() bytes.
		return md.digest();
	}

	
	public void checkJarMd5(byte[] mdf5File, File f) throws Exception {
		byte[] md5 = getJarMd5For(f);
		if (!Arrays.equals(md5, mdf5File))
			throw new IOException("MD5 mismatch");
	}
	
	public boolean checkJarMd5(File f1, File f) throws Exception {
		byte[] md51 = getJarMd5For(f1);
		byte[] md52 = getJarMd5For(f);		
		if (!Arrays.equals(md51, md52))
			return false;
		return true;
	}
	
	/**
	 * One MessageDigest is fed the uncompressed contents of every entry in the jar's enumeration
	 * order, so two archives match when they hold the same entry bytes in the same order even if
	 * compression differs; entry names are not hashed.
	 */
	public byte[] getJarMd5For(File f) throws Exception {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
		JarFile jar = new JarFile(f);
		try {
			for (Enumeration en = jar.entries(); en.hasMoreElements();) {
				JarEntry entry = (JarEntry) en.nextElement();			
				InputStream in = jar.getInputStream(entry);
				DigestInputStream dis = new DigestInputStream(in, md);
				try {
					// getSize returns -1 when the size is unknown, which makes readOut read the
					// entry to its end.
					readOut(dis, (int) entry.getSize());
				} finally {
					try {
						dis.close();
					} catch (IOException ignore) {
					}
				}
			}
		} finally {
			try {
				jar.close();
			} catch (IOException ignore) {
			}
		}
		return md.digest();
	}
	
	// Reads totLen bytes, or the whole stream if totLen is not positive
	private long readOut(final InputStream in, final int totLen)
			throws IOException {
		if (totLen > 0) {
			final byte[] buffer = new byte[2048];
			// Example: totLen 5000 is read in chunks of at most 2048, 2048 and 904 bytes; a stream
			// that ends early raises EOFException instead of returning a short count.
			for (int toRead = totLen; toRead > 0;) {
				int len = in.read(buffer, 0, Math.min(toRead, buffer.length));
				if (len == -1)
					throw new EOFException();
				toRead -= len;
			}
			return totLen;
		}
		// Any totLen that is not positive, such as -1, reads until end-of-stream and returns the
		// number of bytes actually read.
		byte[] b = new byte[2048];
		int readL = 0;
		long totRead = 0;
		while ((readL = in.read(b)) != -1) {
			totRead += readL;
		}
		return totRead;
	}
}
