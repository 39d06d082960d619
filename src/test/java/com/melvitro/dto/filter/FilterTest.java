/*
 * Runs Filter queries against data stored once before all tests: patient p1 with a study holding a
 * series and a physician plus a second, empty study, and patient p2. Each test builds
 * FilterElements on handles and adds AND and OR groups of FilterValues. It then fetches through
 * DtoSqlFetcher in a read session or inspects createSQLString.
 */
package com.melvitro.dto.filter;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.base.connect.StoredTrees;
import com.melvitro.dto.filelocation.FileLocationDtoHandle;
import com.melvitro.dto.instance.InstanceDtoHandle;
import com.melvitro.dto.patient.PatientDto;
import com.melvitro.dto.patient.PatientDtoHandle;
import com.melvitro.dto.series.SeriesDto;
import com.melvitro.dto.series.SeriesDtoHandle;
import com.melvitro.dto.study.StudyDto;
import com.melvitro.dto.study.StudyDtoHandle;
import com.melvitro.dto.study.StudyPhysicianDto;
import com.melvitro.dto.study.StudyPhysicianDtoHandle;

class FilterTest {

	/**
	 * One unique prefix for all tests, so names and UIDs never match rows of other runs.
	 */
	static String u = StoredTrees.unique();
	static PatientDto p1, p2;
	static StudyDto full, empty;

	@BeforeAll
	static void store() throws Exception {
		p1 = StoredTrees.patient(u + ".1");
		// The names "u_x" and "uAx" differ exactly where "_" and "%" matter, so a wildcard query
		// must treat those two as plain characters.
		p1.setDtoValueFast(1, u + "_x");
		full = StoredTrees.study(p1, u + ".1");
		StoredTrees.series(full, u + ".1.1", new File("target/none"));
		empty = StoredTrees.study(p1, u + ".2");
		StudyPhysicianDto phy = new StudyPhysicianDto();
		// The apostrophe and backslash check the escaping of inlined literals.
		phy.setPersName("O'Neil\\" + u);
		phy.setRelationType("x");
		full.addOrSetDto(phy);
		p2 = StoredTrees.patient(u + ".2");
		p2.setDtoValueFast(1, u + "Ax");
		StoredTrees.store(p1, p2);
	}

	static ArrayList fetch(Filter f) throws Exception {
		DtoConnect c = new DtoConnect();
		try {
			c.create(1);
			return new DtoSqlFetcher(c, f).all();
		} finally {
			c.remove();
		}
	}

	static ArrayList patients(FilterValue... fvs) throws Exception {
		Filter f = new Filter();
		FilterElement fe = f.createFetchResultAndRelation(new PatientDtoHandle());
		for (FilterValue fv : fvs)
			fe.createANDFilterGroup(fv);
		return fetch(f);
	}

	/**
	 * Joins the pks with ";", so "" means no hit.
	 */
	static String pks(ArrayList l) {
		String s = "";
		for (Object o : l)
			s += ((DtoBase) o).getPk() + ";";
		return s;
	}

	@Test
	void wildcardsBecomeLikeWithPercentAndUnderscoreLiteral() throws Exception {
		// "*" and "?" become LIKE wildcards while "_" and "%" stay literal: "u_*" finds only p1,
		// "uA?" only p2, and "u%x" nothing.
		assertEquals(p1.getPk() + ";", pks(patients(new FilterValue(1, "=", u + "_*"))));
		assertEquals(p2.getPk() + ";", pks(patients(new FilterValue(1, "=", u + "A?"))));
		assertEquals("", pks(patients(new FilterValue(1, "=", u + "%x"))));
		// The fourth argument true compares in upper case, upper-casing the literal too;
		// setNotUpper drops both.
		FilterValue up = new FilterValue(1, "=", "ab*", true);
		Filter f = new Filter();
		f.createFetchResultAndRelation(new PatientDtoHandle().addToTmpReturnFields(6)).createANDFilterGroup(up);
		assertTrue(f.createSQLString().endsWith(" WHERE UPPER(t0.familyName) LIKE 'AB%'"), f.createSQLString());
		up.setNotUpper();
		assertTrue(f.createSQLString().endsWith(" WHERE t0.familyName LIKE 'ab%'"), f.createSQLString());
	}

	@Test
	void andGroupsAndOrGroupsCombine() throws Exception {
		Filter f = new Filter();
		FilterElement fe = f.createFetchResultAndRelation(new PatientDtoHandle());
		// The AND group (id .1 or .9) is met by p1 only, and the OR groups ((pk p1 and id .1) or
		// pk p2) by both. Together only p1 remains.
		fe.createANDFilterGroup(new FilterValue(6, "=", u + ".1")).setORValue(new FilterValue(6, "=", u + ".9"));
		fe.createORFilterGroup(new FilterValue(0, "=", p1.getPk())).setANDValue(new FilterValue(6, "=", u + ".1"));
		fe.createORFilterGroup(new FilterValue(0, "=", p2.getPk()));
		assertEquals(p1.getPk() + ";", pks(fetch(f)));
		// After clearing, only the OR groups are left; p1 fails its id ".2", so only p2 is found.
		fe.clearFilterElement();
		fe.createORFilterGroup(new FilterValue(0, "=", p1.getPk())).setANDValue(new FilterValue(6, "=", u + ".2"));
		fe.createORFilterGroup(new FilterValue(0, "=", p2.getPk()));
		assertEquals(p2.getPk() + ";", pks(fetch(f)));
	}

	@Test
	void datesAndIntegersAsParameters() throws Exception {
		Date d = new Date(1700000000123L);
		Filter f = new Filter();
		FilterElement fe = f.createFetchResultAndRelation(new SeriesDtoHandle());
		// Both bounds equal d, so the date must keep its milliseconds; one millisecond later,
		// below, finds nothing.
		fe.createANDFilterGroup(new FilterValue(7, ">=", d)).setANDValue(new FilterValue(7, "<=", d));
		fe.createANDFilterGroup(new FilterValue(4, "=", u + ".1.1"));
		// Field 3 is the instance number set in StoredTrees, so only the second instance is
		// fetched, with field 6 "u.1.1.2".
		f.createFetchResultAndRelation(new InstanceDtoHandle()).createANDFilterGroup(new FilterValue(3, "=", 2));
		ArrayList l = fetch(f);
		assertEquals(1, l.size());
		assertEquals(d, ((SeriesDto) l.get(0)).getDtoValue(7));
		assertEquals(u + ".1.1.2", ((DtoBase) ((SeriesDto) l.get(0)).getInstances().get(0)).getDtoValue(6));
		fe.createANDFilterGroup(new FilterValue(7, ">=", new Date(d.getTime() + 1)));
		assertEquals(0, fetch(f).size());
	}

	@Test
	void createSQLStringInlinesEscapedLiteralsForIn() throws Exception {
		Filter sub = new Filter();
		// Selects only the study key of the physician rows, without pk, as the SQL prefix shows.
		DTOBaseHandle ph = new StudyPhysicianDtoHandle().addWithoutPKToTmpReturnFields(1);
		// An upper-case match of "o'neil\…" against the stored "O'Neil\…". The inlined, escaped
		// SQL then feeds an IN on the study pk.
		sub.createFetchResultAndRelation(ph).createORFilterGroup(new FilterValue(20, "=", "o'neil\\" + u, true))
				.setANDValue(new FilterValue(2, "=", "x", true));
		assertTrue(sub.createSQLString().startsWith("SELECT t0.studyPk FROM StudyPhysician t0 WHERE "), sub.createSQLString());
		Filter f = new Filter();
		f.createFetchResultAndRelation(new StudyDtoHandle()).createANDFilterGroup(new FilterValue(0, "IN", "(" + sub.createSQLString() + ")"));
		assertEquals(full.getPk() + ";", pks(fetch(f)));
	}

	@Test
	void joinsAndCounts() throws Exception {
		Filter f = new Filter();
		StudyDtoHandle sh = new StudyDtoHandle();
		FilterElement fe = f.createFetchResultAndRelation(sh);
		fe.createANDFilterGroup(new FilterValue(1, "=", p1.getPk()));
		// The join returns both studies of p1, with one series for full and none for empty.
		f.createFetchResultAndRelationJoin(fe, new SeriesDtoHandle());
		ArrayList l = fetch(f);
		assertEquals(2, l.size());
		for (Object o : l)
			assertEquals(((StudyDto) o).getPk().equals(full.getPk()) ? 1 : 0, ((StudyDto) o).getSeries().size());

		f = new Filter();
		f.createFetchResultAndRelation(sh).createANDFilterGroup(new FilterValue(1, "=", p1.getPk()));
		// Relations without fetch only restrict the result to studies with series and instances,
		// so full alone is returned.
		f.createOnlyRelationWithoutFetchResult(new SeriesDtoHandle());
		f.createOnlyRelationWithoutFetchResult(new InstanceDtoHandle());
		assertEquals(full.getPk() + ";", pks(fetch(f)));
		DtoConnect c = new DtoConnect();
		try {
			c.create();
			assertEquals(1, c.count(f, sh));
			// Adds a pk condition for the empty study, which has no series, so the count drops to
			// 0.
			f.createFetchResultAndRelation(sh).createANDFilterGroup(new FilterValue(0, "=", empty.getPk()));
			assertEquals(0, c.count(f, sh));
		} finally {
			c.remove();
		}

		Filter bad = new Filter();
		// Patient and file location have no relation path between them, so fetching throws
		// IllegalStateException.
		bad.createFetchResultAndRelation(new PatientDtoHandle());
		bad.createFetchResultAndRelation(new FileLocationDtoHandle());
		assertThrows(IllegalStateException.class, () -> fetch(bad));
	}
}
