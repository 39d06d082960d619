/*
 * Runs DtoConnect against the database: the transactions of a write session, updates of a partly
 * read row, and the two ways of deleting. Every test stores its own tree under a fresh
 * StoredTrees.unique() prefix. Outcomes are checked with count, which opens a separate connection
 * and so sees only committed rows.
 */
package com.melvitro.dto.base.connect;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.cfg.ConfigProps;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.delete.DeleteHandle;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterValue;
import com.melvitro.dto.instance.DcmHeaderDtoHandle;
import com.melvitro.dto.instance.InstanceDtoHandle;
import com.melvitro.dto.patient.PatientDto;
import com.melvitro.dto.patient.PatientDtoHandle;
import com.melvitro.dto.series.SeriesDto;
import com.melvitro.dto.series.SeriesDtoHandle;
import com.melvitro.log.base.Action;

class DtoConnectTest {

	/**
	 * Counts the rows of h whose field equals value, through its own connection, which is always
	 * removed again.
	 */
	static int count(DTOBaseHandle h, int field, Object value) throws Exception {
		Filter f = new Filter();
		f.createFetchResultAndRelation(h).createANDFilterGroup(new FilterValue(field, "=", value));
		DtoConnect c = new DtoConnect();
		try {
			c.create();
			return c.count(f, h);
		} finally {
			c.remove();
		}
	}

	@Test
	void writeSessionCommitsOnRemoveAndRollsBackAfterAFailure() throws Exception {
		String u = StoredTrees.unique();
		PatientDtoHandle ph = new PatientDtoHandle();
		DtoConnect c = new DtoConnect();
		// create(2) opens a write session; its insert stays invisible to count until remove
		// commits it.
		c.create(2);
		c.insertsOrUpdates(new ArrayList(Arrays.asList(StoredTrees.patient(u + ".a"))), new Vector());
		assertEquals(0, count(ph, 6, u + ".a"));
		c.remove();
		assertEquals(1, count(ph, 6, u + ".a"));
		c.create(2);
		c.insertsOrUpdates(new ArrayList(Arrays.asList(StoredTrees.patient(u + ".b"))), new Vector());
		// Seventy extra characters exceed the column, so this insert throws. Remove then rolls the
		// whole session back, including the ".b" patient written before.
		PatientDto tooLong = StoredTrees.patient(u + ".c" + "x".repeat(70));
		assertThrows(SQLException.class, () -> c.insertsOrUpdates(new ArrayList(Arrays.asList(tooLong)), new Vector()));
		c.remove();
		assertEquals(0, count(ph, 6, u + ".b"));
	}

	@Test
	void updateWritesOnlyTheModifiedFields() throws Exception {
		String u = StoredTrees.unique();
		PatientDto pat = StoredTrees.patient(u);
		SeriesDto ser = StoredTrees.series(StoredTrees.study(pat, u), u + ".1", new File("target/none"));
		StoredTrees.store(pat);
		SeriesDtoHandle sh = new SeriesDtoHandle();
		Filter f = new Filter();
		// Only field 5 and the keys are read, so the fetched series has a null UID.
		FilterElement fe = f.createFetchResultAndRelation(sh.addToTmpReturnFields(5));
		fe.createANDFilterGroup(new FilterValue(0, "=", ser.getPk()));
		DtoConnect c = new DtoConnect();
		try {
			c.create(2);
			SeriesDto red = (SeriesDto) new DtoSqlFetcher(c, f).all().get(0);
			assertNull(red.getSeriesUID());
			red.setNumberOfSeriesRelatedInstances(7);
			// updateWithPk writes only the modified count, so the unread columns keep their stored
			// values. Re-storing the original tree with the same count must leave them unchanged
			// too.
			c.updateWithPk(red, new Vector(Arrays.asList(sh)));
			ser.setNumberOfSeriesRelatedInstances(7);
			c.insertsOrUpdates(new ArrayList(Arrays.asList(pat)), new Vector());
		} finally {
			c.remove();
		}
		// Clearing the projection makes the same filter read all fields for the checks.
		sh.clearTmpReturnFields();
		try {
			c.create(1);
			SeriesDto full = (SeriesDto) new DtoSqlFetcher(c, f).all().get(0);
			assertEquals(7, full.getNumberOfSeriesRelatedInstancesIntValue());
			assertEquals(u + ".1", full.getSeriesUID());
			assertEquals("CT", full.getModality());
			assertEquals(ser.getStudyPk(), full.getStudyPk());
		} finally {
			c.remove();
		}
	}

	@Test
	void deleteWithPkTakesTheLoadedTreeAndDeleteTreeEverythingBelow() throws Exception {
		String u = StoredTrees.unique();
		PatientDto pat = StoredTrees.patient(u);
		SeriesDto s1 = StoredTrees.series(StoredTrees.study(pat, u), u + ".1", new File("target/none"));
		SeriesDto s2 = StoredTrees.series(s1.getStudy(), u + ".2", new File("target/none"));
		StoredTrees.store(pat);
		ArrayList<String> lines = new ArrayList<String>();
		// Collects the SQL lines that the filter and the delete handle report through addInfo.
		ArchiveLogMessage log = new ArchiveLogMessage(new Action("test"), "delete") {
			public void addInfo(String text) {
				lines.add(text);
			}
		};
		Filter f = new Filter();
		f.setOutPutListener(log);
		FilterElement fe = f.createFetchResultAndRelation(new SeriesDtoHandle());
		fe.createANDFilterGroup(new FilterValue(4, "=", u + ".1"));
		// Joins series to their instances and those to their headers, so the loaded tree holds all
		// three levels.
		f.createFetchResultAndRelationJoin(f.createFetchResultAndRelationJoin(fe, new InstanceDtoHandle()), new DcmHeaderDtoHandle());
		DtoConnect c = new DtoConnect();
		try {
			c.create(2);
			// Only the first fetch runs with dumping on, so exactly one line is logged; it ends
			// with the bound parameter values in brackets.
			ConfigProps.setDumpSql(true);
			DtoBase loaded = (DtoBase) new DtoSqlFetcher(c, f).all().get(0);
			ConfigProps.setDumpSql(false);
			new DtoSqlFetcher(c, f).all();
			assertEquals(1, lines.size());
			assertTrue(lines.get(0).contains("LEFT JOIN DcmHeader") && lines.get(0).endsWith("[" + u + ".1]"), lines.get(0));
			// deleteWithPk removes what the loaded tree holds: the series, its instances and their
			// headers. Its file location was never fetched and stays (count 1 below).
			c.deleteWithPk(loaded, new Vector());
			DeleteHandle dh = new DeleteHandle();
			dh.setOutputListener(log);
			// deleteTree deletes everything below s2, file location included, and leaves the study
			// in place.
			c.deleteTree(s2, dh);
		} finally {
			c.remove();
		}
		assertEquals(0, count(new SeriesDtoHandle(), 4, u + ".1"));
		assertEquals(0, count(new InstanceDtoHandle(), 1, s1.getPk()));
		assertEquals(0, count(new DcmHeaderDtoHandle(), 2, s1.getPk()));
		assertEquals(1, count(new com.melvitro.dto.filelocation.FileLocationDtoHandle(), 1, s1.getPk()));
		assertEquals(0, count(new SeriesDtoHandle(), 0, s2.getPk()));
		assertEquals(0, count(new InstanceDtoHandle(), 1, s2.getPk()));
		assertEquals(0, count(new DcmHeaderDtoHandle(), 2, s2.getPk()));
		assertEquals(0, count(new com.melvitro.dto.filelocation.FileLocationDtoHandle(), 1, s2.getPk()));
		assertEquals(1, count(new com.melvitro.dto.study.StudyDtoHandle(), 0, s1.getStudy().getPk()));
	}
}
