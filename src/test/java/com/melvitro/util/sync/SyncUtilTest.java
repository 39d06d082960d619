/*
 * Builds a source tree, root, and an older tree, old, before each test and checks that
 * SyncUtil.syncDirs and SyncUtilLocal.syncDirs make old match root. A report-only run leaves old
 * unchanged but lists missing, mismatched and deletable paths. A copy run copies new and changed
 * files, and the delete flag also removes what root lacks. Remote runs use localhost:1099 for
 * either side.
 */
package com.melvitro.util.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SyncUtil and its local-only variant SyncUtilLocal. */
class SyncUtilTest {

	@TempDir
	File dir;

	/**
	 * Source tree: a.txt, sub/b.txt, sub/same.txt and the empty directory.
	 */
	private File root;
	/**
	 * Target tree: a.txt differs from root's and sub/same.txt matches it. gone.txt and gonedir
	 * exist only here, while sub/b.txt and empty are missing.
	 */
	private File old;

	private File file(File base, String path, String content) throws Exception {
		File f = new File(base, path);
		f.getParentFile().mkdirs();
		return Files.writeString(f.toPath(), content).toFile();
	}

	/** relative path -> content, "/" for a directory */
	private static Map<String, String> tree(File base) throws Exception {
		// Walks every path below base, leaving out base itself, so two trees are equal exactly
		// when their maps are.
		Map<String, String> m = new TreeMap<String, String>();
		try (Stream<Path> s = Files.walk(base.toPath())) {
			for (Path p : (Iterable<Path>) s::iterator)
				if (!p.equals(base.toPath()))
					m.put(base.toPath().relativize(p).toString(), Files.isDirectory(p) ? "/" : Files.readString(p));
		}
		return m;
	}

	@BeforeEach
	void trees() throws Exception {
		root = new File(dir, "root");
		old = new File(dir, "old");
		file(root, "a.txt", "A");
		file(root, "sub/b.txt", "B");
		file(root, "sub/same.txt", "S");
		new File(root, "empty").mkdirs();
		file(old, "a.txt", "old A");
		file(old, "sub/same.txt", "S");
		file(old, "gone.txt", "G");
		file(old, "gonedir/c.txt", "C");
	}

	@Test
	void localSyncReportsOrCopiesAndDeletesOnlyWhenAsked() throws Exception {
		Map<String, String> before = tree(old);
		SyncUtil sync = new SyncUtil();
		// The last two flags are delete and report only. With both true nothing changes, but b.txt
		// is listed as not found, a.txt as a digest mismatch, and the three old-only paths for
		// deletion.
		sync.syncDirs(null, root, " ", old, new HashMap(), true, true);
		assertEquals(before, tree(old));
		assertEquals(List.of(new File(old, "sub/b.txt")), sync.getListNotFound());
		assertEquals(List.of(new File(old, "a.txt")), sync.getListmd5Mismatch());
		assertEquals(Set.of(new File(old, "gone.txt"), new File(old, "gonedir"), new File(old, "gonedir/c.txt")), Set.copyOf(sync.getListDelete()));

		// Copy without delete: old gets root's files and keeps its old-only ones.
		sync.syncDirs(null, root, null, old, new HashMap(), false, false);
		Map<String, String> kept = tree(root);
		kept.putAll(Map.of("gone.txt", "G", "gonedir", "/", "gonedir/c.txt", "C"));
		assertEquals(kept, tree(old));
		// After this copying run nothing is listed as not found.
		assertEquals(List.of(), sync.getListNotFound());

		// Adding delete removes gone.txt and gonedir, making the trees identical.
		sync.syncDirs(null, root, null, old, new HashMap(), true, false);
		assertEquals(tree(root), tree(old));
	}

	@Test
	void remoteSyncMakesTheTreesEqual() throws Exception {
		// Both hosts given: files go through the remote path, yet the result is the same as a
		// local sync.
		new SyncUtil().syncDirs("localhost:1099", root, "localhost:1099", old, new HashMap(), true, false);
		assertEquals(tree(root), tree(old));
	}

	@Test
	void aLocalSyncAfterARemoteOneOnTheSameInstance() throws Exception {
		SyncUtil sync = new SyncUtil();
		// The remote run only reports and does not delete; a local run on the same SyncUtil
		// afterwards must still sync fully.
		sync.syncDirs(null, root, "localhost:1099", old, new HashMap(), false, true);
		sync.syncDirs(null, root, null, old, new HashMap(), true, false);
		assertEquals(tree(root), tree(old));
	}

	@Test
	void excludedEntriesAndAnEmptyRootLeaveTheOldTreeAlone() throws Exception {
		HashMap exclude = new HashMap();
		// Exclusions are keyed by File objects on the old side. Excluded a.txt keeps its old
		// content, and b.txt is not copied.
		exclude.put(new File(old, "sub/b.txt"), "");
		exclude.put(new File(old, "a.txt"), "");
		new SyncUtil().syncDirs(null, root, null, old, exclude, false, false);
		assertEquals("old A", Files.readString(new File(old, "a.txt").toPath()));
		assertEquals(List.of("same.txt"), List.of(new File(old, "sub").list()));

		Map<String, String> before = tree(old);
		File none = new File(dir, "none");
		none.mkdirs();
		// An empty source root makes both classes throw, and old is left unchanged.
		assertThrows(Exception.class, () -> new SyncUtil().syncDirs(null, none, null, old, new HashMap(), true, false));
		assertThrows(Exception.class, () -> new SyncUtilLocal().syncDirs(none, old, true, false, false, false));
		assertEquals(before, tree(old));
	}

	@Test
	void localVariantReportsWhatARunCopiesThenSyncs() throws Exception {
		Map<String, String> before = tree(old);
		SyncUtilLocal sync = new SyncUtilLocal();
		// Flags are delete, report only, compare by date, and compare jars by content. This
		// report-only run finds one missing one-byte file, b.txt, so getCopyByte is 1.0.
		sync.syncDirs(root, old, true, true, false, false);
		assertEquals(before, tree(old));
		assertEquals(List.of(new File(old, "sub/b.txt")), sync.getListNotFound());
		assertEquals(1.0, sync.getCopyByte());
		assertEquals(List.of(new File(old, "a.txt")), sync.getListmd5Mismatch());
		// The three entries are gone.txt, gonedir and gonedir/c.txt.
		assertEquals(3, sync.getListDelete().size());

		sync.syncDirs(root, old, true, false, false, false);
		assertEquals(tree(root), tree(old));
	}

	/**
	 * Writes a jar with one entry x.txt at the given time, so two such jars differ in bytes but
	 * not in entry content.
	 */
	private static void jar(File f, long time) throws Exception {
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(f))) {
			JarEntry e = new JarEntry("x.txt");
			e.setTime(time);
			out.putNextEntry(e);
			out.write("x".getBytes());
		}
	}

	@Test
	void localVariantComparesByDateOrByJarContentWhenAsked() throws Exception {
		File a = new File(old, "a.txt");
		// By date, a.txt now counts as equal although its content differs, while same.txt, equal
		// in content, is a mismatch through its older date.
		a.setLastModified(new File(root, "a.txt").lastModified());
		new File(old, "sub/same.txt").setLastModified(1000000L);
		SyncUtilLocal sync = new SyncUtilLocal();
		sync.syncDirs(root, old, false, false, true, false);
		assertEquals("old A", Files.readString(a.toPath()));
		assertEquals(List.of(new File(old, "sub/same.txt")), sync.getListmd5Mismatch());

		// jars with the same entries but other entry times: equal only through the jar digest
		jar(new File(root, "l.jar"), 1600000000000L);
		jar(new File(old, "l.jar"), 1700000000000L);
		assertNotEquals(Files.mismatch(new File(root, "l.jar").toPath(), new File(old, "l.jar").toPath()), -1L);
		// Report-only runs: with jar comparison on, only a.txt mismatches; with it off, the
		// differing jar bytes add l.jar.
		sync.syncDirs(root, old, false, true, false, true);
		assertEquals(List.of(new File(old, "a.txt")), sync.getListmd5Mismatch());
		sync.syncDirs(root, old, false, true, false, false);
		assertEquals(Set.of(new File(old, "a.txt"), new File(old, "l.jar")), Set.copyOf(sync.getListmd5Mismatch()));
	}
}
