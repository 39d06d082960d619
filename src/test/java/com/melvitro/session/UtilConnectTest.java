/*
 * Exercises UtilConnect's file operations both directly and through a server reached at
 * localhost:1099. Since that server sees the same disk, remote checksums, copies and directory
 * maps must equal the local ones. A second test calls TMedUtilSb directly and checks that it
 * reconnects after its connections were removed.
 */
package com.melvitro.session;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvitro.session.ejb.TMedUtilSb;
import com.melvitro.util.sync.RemoteFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilConnectTest {

	@TempDir
	File dir;

	private static final String REMOTE = "localhost:1099";

	@Test
	void utilBeanWorksOnFilesHereAndThroughAnotherServer() throws Exception {
		UtilConnect connect = new UtilConnect(REMOTE);
		connect.create();
		byte[] data = "instance bytes".getBytes();
		byte[] md5 = MessageDigest.getInstance("MD5").digest(data);
		File in = new File(dir, "in/sub/a.dcm");
		// The folders in/sub do not exist yet, and reading the file back shows that writeFile
		// creates them.
		connect.writeFile(in, data);
		assertArrayEquals(data, connect.getFile(in));
		assertArrayEquals(md5, connect.getMd5For(in));
		assertArrayEquals(md5, connect.getRemoteMd5For(in, REMOTE));

		File jar = new File(dir, "in/x.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new JarEntry("a.txt"));
			out.write(data);
		}
		// The jar's checksum equals the MD5 of its single entry's bytes, not of the jar file
		// itself.
		assertArrayEquals(md5, connect.getJarMd5For(jar));
		assertArrayEquals(md5, connect.getRemoteJarMd5For(jar, REMOTE));

		File copy = new File(dir, "out/copy.dcm");
		connect.copyFile(in, copy);
		File remoteCopy = new File(dir, "out/deeper/remote.dcm");
		// The remote copy also has to create the missing folders out/deeper.
		connect.copyRemoteFile(in, remoteCopy, REMOTE);
		assertArrayEquals(data, Files.readAllBytes(copy.toPath()));
		assertArrayEquals(data, Files.readAllBytes(remoteCopy.toPath()));

		// Nested entries are keyed by their relative path joined with "|-|", and directories get a
		// key of their own.
		Set<String> keys = Set.of("sub", "sub|-|a.dcm", "x.jar");
		HashMap map = connect.convertDirToMap_RemoteFile(new File(dir, "in"), true);
		assertEquals(keys, map.keySet());
		assertTrue(((RemoteFile) map.get("sub")).isDir());
		assertEquals(keys, connect.convertRemoteDirToMap_RemoteFile(new File(dir, "in"), true, REMOTE).keySet());
		assertEquals(File.separator, connect.getFileSeparator());

		assertTrue(connect.deleteFile(copy));
		// the emptied directory and its empty parents go, up to the first one still in use
		assertTrue(connect.deleteDir(new File(dir, "out/deeper")).getUndeletableFiles().isEmpty());
		assertFalse(new File(dir, "out").exists());
		assertTrue(in.exists());
		Exception e = assertThrows(Exception.class, () -> connect.getFile(copy));
		// The error message for a missing file ends with its absolute path.
		assertTrue(e.getMessage().endsWith(copy.getAbsolutePath()), e.getMessage());
		connect.remove();
	}

	@Test
	void beanReachesAServerAgainAfterItsConnectionsWereRemoved() throws Exception {
		File f = new File(dir, "a.txt");
		Files.writeString(f.toPath(), "a");
		byte[] md5 = MessageDigest.getInstance("MD5").digest("a".getBytes());
		TMedUtilSb bean = new TMedUtilSb();
		assertArrayEquals(md5, bean.getRemoteMd5For(f, REMOTE));
		// After removeConnections, the same bean must connect to the server again for the next
		// call.
		bean.removeConnections();
		assertArrayEquals(md5, bean.getRemoteMd5For(f, REMOTE));
	}
}
