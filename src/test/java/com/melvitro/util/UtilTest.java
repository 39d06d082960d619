/*
 * Covers Util's helpers in three parts. Halt and garbage collection calls go against a server
 * MBean in the platform MBean server. A directory tree is zipped, mapped to RemoteFile entries,
 * copied, and deleted with its empty parents. A resource is read from a jar through an overridden
 * getResourceInputStream.
 */
package com.melvitro.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;
import com.melvitro.util.sync.RemoteFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.management.ObjectName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilTest {

	@TempDir
	File dir;

	private final Util util = new Util();

	/**
	 * Creates the file and its parent directories with the relative path as content, so content
	 * length equals path length, e.g. 10 bytes for tree/a.txt.
	 */
	private File file(String path) throws Exception {
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		return Files.writeString(f.toPath(), path).toFile();
	}

	@Test
	void serverOperationsReachTheServerMBean() throws Exception {
		ArchiveLogMessage log = new ArchiveLogMessage(new Action("test"), "UtilTest");
		Util.jbossHalt("jnp://localhost:1099", log);
		// The server MBean's Requests attribute lists the operations it got, and the last one must
		// be halt.
		List<?> requests = (List<?>) ManagementFactory.getPlatformMBeanServer()
				.getAttribute(new ObjectName("jboss.system:type=Server"), "Requests");
		assertEquals("halt", requests.get(requests.size() - 1));

		WeakReference<Object> garbage = new WeakReference<Object>(new Object());
		Util.jbossRunGarbageCollector("jnp://localhost:1099", log);
		// The object is reachable only through the weak reference, so after the collector run it
		// is expected to be cleared.
		assertNull(garbage.get());
	}

	@Test
	void treeIsZippedMappedCopiedAndDeleted() throws Exception {
		file("tree/a.txt");
		file("tree/sub/b.txt");
		new File(dir, "tree/empty").mkdirs();
		File tree = new File(dir, "tree");

		File zip = new File(dir, "tree.zip");
		// entry names are relative to the root also when it is given by a relative path
		util.zipDir(new File("").getAbsoluteFile().toPath().relativize(tree.toPath()).toFile(), zip);
		Map<String, String> entries = new TreeMap<String, String>();
		try (ZipFile z = new ZipFile(zip)) {
			for (ZipEntry e : java.util.Collections.list(z.entries()))
				entries.put(e.getName(), new String(z.getInputStream(e).readAllBytes()));
		}
		String sep = File.separator;
		// Only files become entries, named from the root with a leading separator; the empty
		// directory adds none.
		assertEquals(Map.of(sep + "a.txt", "tree/a.txt", sep + "sub" + sep + "b.txt", "tree/sub/b.txt"), entries);

		// With the third argument true, directories are entries too, and nested names join path
		// parts with |-|. With false only files are kept, and a missing directory gives an empty
		// map.
		HashMap map = util.convertDirToMap_RemoteFile(tree, new HashMap(), true);
		assertEquals(java.util.Set.of("a.txt", "sub", "empty", "sub|-|b.txt"), map.keySet());
		assertTrue(((RemoteFile) map.get("empty")).isDir());
		assertFalse(((RemoteFile) map.get("sub|-|b.txt")).isDir());
		assertEquals(java.util.Set.of("a.txt", "sub|-|b.txt"), util.convertDirToMap_RemoteFile(tree, new HashMap(), false).keySet());
		assertTrue(util.convertDirToMap_RemoteFile(new File(dir, "none"), new HashMap(), true).isEmpty());

		ArrayList<File> files = new ArrayList<File>(List.of(new File(tree, "a.txt"), new File(tree, "sub/b.txt")));
		// copyFiles returns the bytes copied, 10 for tree/a.txt plus 14 for tree/sub/b.txt, and
		// recreates the sub path under the not yet existing copy/deep.
		assertEquals(10 + 14, util.copyFiles(files, tree.getPath(), new File(dir, "copy/deep").getPath()));
		assertEquals("tree/sub/b.txt", Files.readString(new File(dir, "copy/deep/sub/b.txt").toPath()));

		// contents go, then the directory and its parents while they are empty
		file("keep.txt");
		// dir still holds other files, so deletion climbs from copy/deep through copy and stops
		// there. Deleting tree the same way leaves only keep.txt and tree.zip.
		assertTrue(util.deleteAllFilesAndParentsIfEmpty(new File(dir, "copy/deep")).getUndeletableFiles().isEmpty());
		assertFalse(new File(dir, "copy").exists());
		util.deleteAllFilesAndParentsIfEmpty(tree);
		assertEquals(List.of("keep.txt", "tree.zip"), new ArrayList<String>(new java.util.TreeSet<String>(List.of(dir.list()))));
	}

	@Test
	void resourceInAJarIsReadWhole() throws Exception {
		// 300000 seeded random bytes, so readResource has to return every byte of a large entry,
		// not just a first chunk.
		byte[] data = new byte[300000];
		new Random(1).nextBytes(data);
		File jar = new File(dir, "r.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new JarEntry("r.bin"));
			out.write(data);
		}
		try (URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() })) {
			// Overriding getResourceInputStream points readResource at the jar's class loader, so
			// the data comes from a deflated jar entry.
			Util fromJar = new Util() {
				@Override
				public InputStream getResourceInputStream(String resource) {
					return loader.getResourceAsStream(resource);
				}
			};
			assertArrayEquals(data, fromJar.readResource("r.bin"));
		}
	}
}
