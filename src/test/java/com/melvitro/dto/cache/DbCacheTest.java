/*
 * Tests the two database caches, which look entries up by series UID and instance UID. The first
 * lookup reads the database; later lookups are answered from the cache, even after the row was
 * deleted, until the entry expires. A call with false as third argument does not answer from the
 * cache. The tests wait one second, longer than the expiry given as 300.
 */
package com.melvitro.dto.cache;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melvitro.dto.base.FLTsxInstanceListItem;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.StoredTrees;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.filelocation.FileLocationDto;
import com.melvitro.dto.instance.InstanceDto;
import com.melvitro.dto.patient.PatientDto;
import com.melvitro.dto.series.SeriesDto;

class DbCacheTest {

	/**
	 * Deletes the row in its own write session, committed on remove.
	 */
	private static void delete(DtoBase dto) throws Exception {
		DtoConnect c = new DtoConnect();
		try {
			c.create(2);
			c.deleteWithPk(dto, new Vector());
		} finally {
			c.remove();
		}
	}

	private static SeriesDto storeSeries(String u, File mnt) throws Exception {
		PatientDto pat = StoredTrees.patient("C" + u);
		SeriesDto ser = StoredTrees.series(StoredTrees.study(pat, u), u + ".1", mnt);
		StoredTrees.store(pat);
		return ser;
	}

	@Test
	void fileLocationsFromDbThenCacheUntilExpiry(@TempDir Path dir) throws Exception {
		String u = StoredTrees.unique();
		SeriesDto ser = storeSeries(u, dir.toFile());
		FileLocationDto fl = (FileLocationDto) ((ArrayList) ser.getDto(18)).get(0);
		// The series directory and both instance files are created under the temp dir before the
		// first lookup.
		fl.toDir().mkdirs();
		for (Object o : ser.getInstances())
			assertTrue(fl.toFile((InstanceDto) o).createNewFile());
		String uid = u + ".1";
		// Looking up the first instance loads the series. The second instance is then served from
		// the cache, even after its file location row is deleted.
		FLTsxInstanceListItem item = FLInstanceDbCache.getFLTsxInstanceListItemFor(uid, uid + ".1", true, 300, null);
		assertEquals(fl.getPk(), item.getDto().getPk());
		assertEquals(StoredTrees.TSX, item.getTsx());
		delete(fl);
		assertEquals(fl.getPk(), FLInstanceDbCache.getFLTsxInstanceListItemFor(uid, uid + ".2", true, 300, null).getDto().getPk());
		// With false the cached entry is not used, so the deleted row yields null.
		assertNull(FLInstanceDbCache.getFLTsxInstanceListItemFor(uid, uid + ".2", false, 300, null));
		// Waits past the expiry; the entry is then gone and the database has no row either.
		Thread.sleep(1000);
		assertNull(FLInstanceDbCache.getFLTsxInstanceListItemFor(uid, uid + ".2", true, 300, null));
	}

	@Test
	void headersFromDbThenCacheUntilExpiry(@TempDir Path dir) throws Exception {
		String u = StoredTrees.unique();
		SeriesDto ser = storeSeries(u, dir.toFile());
		String uid = u + ".1";
		assertEquals(uid + ".1", DcmHeaderInstanceDbCache.getDcmHaderInstance(uid, uid + ".1", true, 300).getDtoValue(3));
		// Deletes only the header of the second instance.
		delete(((InstanceDto) ser.getInstances().get(1)).getDcmHeader());
		assertEquals(uid + ".2", DcmHeaderInstanceDbCache.getDcmHaderInstance(uid, uid + ".2", true, 300).getDtoValue(3));
		// Without the cache the missing header throws instead of returning null. After expiry the
		// message says "not found", while the first header, still stored, is read again.
		assertThrows(Exception.class, () -> DcmHeaderInstanceDbCache.getDcmHaderInstance(uid, uid + ".2", false, 300));
		Thread.sleep(1000);
		Exception e = assertThrows(Exception.class, () -> DcmHeaderInstanceDbCache.getDcmHaderInstance(uid, uid + ".2", true, 300));
		assertTrue(e.getMessage().contains("not found"));
		assertNotNull(DcmHeaderInstanceDbCache.getDcmHaderInstance(uid, uid + ".1", true, 300));
	}
}
