/*
 * Tests FSCheck. getMd5For and getJarMd5For are compared with MD5 digests computed here. checkFs
 * is given an InstanceConsistencyMap whose instances all start in the success map, so changed or
 * missing files can be seen moving to the failed map.
 */
package com.melvitro.util.consistency;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;

class FSCheckTest {

	@TempDir
	File dir;

	private final ArchiveLogMessage log = new ArchiveLogMessage(new Action("test"), "FSCheckTest");
	private final FSCheck check = new FSCheck();

	private File file(String name, String content) throws Exception {
		File f = new File(dir, name);
		Files.writeString(f.toPath(), content);
		return f;
	}

	/**
	 * MD5 over the string's bytes in the platform charset; the checker's results must equal it.
	 */
	private static byte[] md5(String s) throws Exception {
		return MessageDigest.getInstance("MD5").digest(s.getBytes());
	}

	@Test
	void givesTheDigestsOfAFileAndOfAJarsEntries() throws Exception {
		assertArrayEquals(md5("instance bytes"), check.getMd5For(file("i1", "instance bytes"), log));

		File jar = new File(dir, "x.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new JarEntry("a.txt"));
			out.write("first".getBytes());
			out.putNextEntry(new JarEntry("b.txt"));
			out.write("second".getBytes());
		}
		// The jar digest equals the MD5 of the entries' contents in order, first then second, not
		// the MD5 of the jar file's bytes.
		assertArrayEquals(md5("firstsecond"), check.getJarMd5For(jar));
	}

	/**
	 * Registers an instance whose stored hex MD5 is that of content, which need not match the
	 * file. It goes into both the all and the success map with no fail reason.
	 */
	private InstanceConsistency instance(InstanceConsistencyMap map, String uid, File f, String content) throws Exception {
		InstanceConsistency ic = new InstanceConsistency(uid, "1.2.840.10008.5.1.4.1.1.7");
		ic.setFile(f);
		ic.setMd5(HexFormat.of().formatHex(md5(content)));
		ic.setFailReason(null);
		map.getAllInstances().put(uid, ic);
		map.getSuccesInstances().put(uid, ic);
		return ic;
	}

	@Test
	void movesChangedAndMissingInstancesToTheFailedMap() throws Exception {
		InstanceConsistencyMap map = new InstanceConsistencyMap();
		// 1.1 matches, 1.2's file differs from its recorded digest, and 1.3's file does not exist.
		// 1.4 differs too but already carries a fail reason.
		instance(map, "1.1", file("ok", "unchanged"), "unchanged");
		InstanceConsistency changed = instance(map, "1.2", file("changed", "changed later"), "original");
		InstanceConsistency missing = instance(map, "1.3", new File(dir, "gone"), "x");
		InstanceConsistency known = instance(map, "1.4", file("known", "other"), "x");
		known.setFailReason("from the database");

		// checkFs returns the same map it was given, updated in place.
		assertSame(map, check.checkFs(map, log));

		// 1.4 stays a success although its content differs, and its earlier fail reason is kept
		// unchanged.
		assertEquals(java.util.Set.of("1.1", "1.4"), map.getSuccesInstances().keySet());
		assertEquals(java.util.Set.of("1.2", "1.3"), map.getFailedInstances().keySet());
		// Changed and missing files get different status codes, 272 and 274.
		assertEquals(272, changed.getStatus());
		assertTrue(changed.getFailReason().contains("MD5 mismatch"), changed.getFailReason());
		assertEquals(274, missing.getStatus());
		assertEquals("from the database", known.getFailReason());
	}
}
