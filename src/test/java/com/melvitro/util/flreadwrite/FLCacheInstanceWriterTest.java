/*
 * Tests FLCacheInstanceWriter, which keeps the instance writes of one file location directory in
 * instance.storeinfo. Finished writes are appended as uid=md5:digest entries. A new writer reloads
 * them only when allowed to take over. The remove methods drop entries and also rename or delete
 * the instance's files. The directory comes from a FileLocationDto filled before each test, and
 * writers are removed at the end so storeinfo and lock files go.
 */
package com.melvitro.util.flreadwrite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.filelocation.FileLocationDto;
import com.melvitro.dto.instance.InstanceDto;
import com.melvitro.log.base.Action;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FLCacheInstanceWriterTest {

	@TempDir
	File mnt;

	private final ArchiveLogMessage log = new ArchiveLogMessage(new Action("test"), "FLCacheInstanceWriterTest");
	private final FileLocationDto fl = new FileLocationDto();
	private File dir;

	@BeforeEach
	void location() {
		// FL1 set here is the value the flList arguments below are matched against, and fl.toDir()
		// builds the test directory from these values.
		fl.setDtoValueFast(2, "FL1");
		fl.setDtoValueFast(3, "localhost");
		fl.setDtoValueFast(4, mnt.getPath());
		fl.setDtoValueFast(5, "series1");
		dir = fl.toDir();
		dir.mkdirs();
	}

	private String storeinfo() throws Exception {
		return Files.readString(new File(dir, "instance.storeinfo").toPath());
	}

	private File file(String name) throws Exception {
		return Files.writeString(new File(dir, name).toPath(), name).toFile();
	}

	/**
	 * Builds InstanceDtos with the given uids, all sharing one flList, as reOrgInstances input.
	 */
	private static ArrayList<InstanceDto> instances(String flList, String... uids) {
		ArrayList<InstanceDto> list = new ArrayList<InstanceDto>();
		for (String uid : uids) {
			InstanceDto inst = new InstanceDto();
			inst.setSopInstanceUID(uid);
			inst.setFlList(flList);
			list.add(inst);
		}
		return list;
	}

	@Test
	void finishedWritesAreListedReloadedAndRemovedFromTheList() throws Exception {
		FLCacheInstanceWriter w = new FLCacheInstanceWriter(dir, fl, log, false);
		w.startInstanceWrite("1.1", null, log);
		w.startInstanceWrite("1.2", null, log);
		w.startInstanceWrite("1.3", null, log);
		// Only ended writes are listed, each followed by a comma; 1.3 was started but not ended,
		// so it is absent.
		w.endInstanceWrite("1.1", "aa", log);
		w.endInstanceWrite("1.2", "bb", log);
		assertEquals("1.1=md5:aa,1.2=md5:bb,", storeinfo());

		// after a restart the list is taken over only when allowed
		assertThrows(Exception.class, () -> new FLCacheInstanceWriter(dir, fl, log, false));
		FLCacheInstanceWriter again = new FLCacheInstanceWriter(dir, fl, log, true);
		assertEquals(2, again.instnaceSize());
		assertEquals("md5:bb", again.getFlCacheInstance("1.2").getValue());
		again.startInstanceWrite("1.4", null, log);
		again.endInstanceWrite("1.4", "dd", log);
		assertTrue(storeinfo().endsWith("1.4=md5:dd,"), storeinfo());

		file("1.1.flush");
		// FL1 is in FL0,FL1 and md5:aa matches, so 1.1.flush is renamed to 1.1 and the entry
		// removed.
		again.removeOneInstance(log, "1.1", "FL0,FL1", "md5:aa", ".flush", "");
		assertEquals("1.1.flush", Files.readString(new File(dir, "1.1").toPath()));
		File resend = file("1.2.resend");
		// The true flag allows deleting the .resend file itself.
		again.removeOneInstanceAllowFsDelete(log, "1.2", "FL1", null, ".resend", null, true);
		assertFalse(resend.exists());
		File kept = file("1.4");
		// Only the map entry goes; the file 1.4 stays on disk.
		again.removeOneInstanceOnlyFromMap(log, "1.4", "FL1");
		assertTrue(kept.exists());
		assertEquals("", storeinfo());
		assertEquals(0, again.instnaceSize());

		// remove deletes the storeinfo file and returns true.
		assertTrue(again.remove(log));
		assertFalse(new File(dir, "instance.storeinfo").exists());
	}

	@Test
	void removalsKeepEntriesAndFilesTheyMustNotTouch() throws Exception {
		FLCacheInstanceWriter w = new FLCacheInstanceWriter(dir, fl, log, false);
		w.startInstanceWrite("2.1", null, log);
		// Starting the same uid twice throws, and so does ending an unknown or already ended uid.
		assertThrows(StartWriteInstanceException.class, () -> w.startInstanceWrite("2.1", null, log));
		assertThrows(Exception.class, () -> w.endInstanceWrite("2.9", "00", log));
		w.endInstanceWrite("2.1", "aa", log);
		assertThrows(Exception.class, () -> w.endInstanceWrite("2.1", "aa", log));

		File flush = file("2.1.flush");
		// A digest other than the stored md5:aa refuses the removal.
		assertThrows(Exception.class, () -> w.removeOneInstance(log, "2.1", "FL1", "md5:other", ".flush", ""));
		// only ".resend" files may be deleted
		assertThrows(Exception.class, () -> w.removeOneInstanceAllowFsDelete(log, "2.1", "FL1", null, ".flush", null, true));
		// an instance stored on another location is left alone
		w.reOrgInstances(log, instances("FL2", "2.1"), false, ".flush", "");
		assertTrue(flush.exists());
		assertEquals("2.1=md5:aa,", storeinfo());

		// a write not yet finished is only dropped from memory
		w.startInstanceWrite("2.2", null, log);
		w.removeOneInstance(log, "2.2", "FL1", null, ".flush", "");
		assertNull(w.getFlCacheInstance("2.2"));

		// a flusher retry renames files whose end of write was never recorded
		File lost = file("2.3.flush");
		// With the flusher flag true, 2.3.flush has no finished entry and is renamed to 2.3. 2.1
		// is on FL1 this time, so its entry is dropped and the list empties.
		w.reOrgInstances(log, instances("FL1", "2.3", "2.1"), true, ".flush", "");
		assertFalse(lost.exists());
		assertTrue(new File(dir, "2.3").exists());
		assertEquals("", storeinfo());
		w.remove(log);
	}

	@Test
	void clusterWriterHoldsALockFileUntilRemoved() throws Exception {
		// The cluster property makes the writer create instance.storeinfo.lock containing FLCache;
		// finally clears it for other tests.
		System.setProperty("archive.flcache.cluster", "true");
		try {
			FLCacheInstanceWriter w = new FLCacheInstanceWriter(dir, fl, log, false);
			File lock = new File(dir, "instance.storeinfo.lock");
			assertEquals("FLCache", Files.readString(lock.toPath()).trim());
			w.remove(log);
			// remove leaves the directory empty, lock file included.
			assertEquals(List.of(), List.of(dir.list()));
		} finally {
			System.clearProperty("archive.flcache.cluster");
		}
	}
}
