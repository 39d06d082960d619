/*
 * Runs queries end to end against a database that the @BeforeAll step fills with real store
 * flushes. A query identifier goes through DatasetToFilter, which builds a filter for a level and
 * a set of mandant numbers. DtoSqlFetcher then loads the matching patient trees, and DtoToDataset
 * turns each entity of the asked level into one answer. All tests share the stored archive, and
 * one test adds a patient C to it. Every name and UID carries the run's clock value, so wildcard
 * keys built on FAM only match rows made by this run.
 */
package com.melvitro.reader.dicom.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.convert.dcmtodto.DcmToDto;
import com.melvitro.data.db.StoreDBManag;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.base.holder.DtoHolder;
import com.melvitro.dto.filelocation.FileLocationDto;
import com.melvitro.dto.instance.InstanceDto;
import com.melvitro.dto.patient.PatientDto;
import com.melvitro.dto.series.SeriesDto;
import com.melvitro.dto.study.StudyDto;
import com.melvitro.dto.study.StudyMandantDto;
import com.melvitro.log.base.Action;
import com.melvitro.testutil.DicomFiles;
import com.melvitro.testutil.Received;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmObjectFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Queries on a stored archive of two patients: A with study A1 (2024-01-02 10:15, series 1 of two
 * OT instances, series 2 of one CT instance, mandant 1) and study A2 (2023-05-05, mandants 1 and 3),
 * B with study B1 (2024-01-10 14:30, mandant 2). Each query goes DatasetToFilter, DtoSqlFetcher,
 * DtoToDataset.
 */
class DatasetToFilterTest {

	/**
	 * The config directory for the whole run and the folder that the file locations point to.
	 */
	@TempDir
	static Path dir;

	private static String oldCfgDir;

	/**
	 * The clock in base 36 keeps the suffix of names and ids short while still making it differ
	 * between runs.
	 */
	private static final String RUN = Long.toString(System.currentTimeMillis(), 36);
	/**
	 * Studies get the suffixes .1, .2 and .3 below, and patient C's study gets .4.
	 */
	private static final String UID = "2.25." + System.currentTimeMillis();
	private static final String A1 = UID + ".1", A2 = UID + ".2", B1 = UID + ".3";
	private static final String PID_A = "DTF-A-" + RUN, PID_B = "DTF-B-" + RUN;
	/**
	 * The lowercase key "k" + RUN + "*" finds KILDARE's studies, so matching on the referring
	 * physician ignores case.
	 */
	private static final String FAM = "Ab" + RUN, WELBY = "W" + RUN + "^Marcus", KILDARE = "K" + RUN + "^James";
	/**
	 * The quote in this name must survive the filter, because one test finds B1 by the whole name.
	 */
	private static final String ONEIL = "O'H" + RUN + "^Greg";

	private static final ArchiveLogMessage LOG = new ArchiveLogMessage(new Action("test"), "DatasetToFilterTest");

	@BeforeAll
	static void storeArchive() throws Exception {
		// setProperty returns the earlier value, and restoreCfgDir puts that value back after all
		// tests have run.
		oldCfgDir = System.setProperty("archive.cfg.dir", dir.toString());
		String a = FAM + "x^Anna";
		// Study A1 holds series A1.1, and its two referring physicians are stored as one
		// backslash-separated value.
		Dataset a1 = instance(PID_A, a, A1, A1 + ".1", 1, 0x00080020, "20240102", 0x00080030, "101530",
				0x00080090, WELBY + "\\" + KILDARE);
		// Only this first instance carries a procedure code item, and a later test expects its
		// meaning "Proc A1" back in the answer.
		Dataset proc = a1.putXX(0x00081032).addNewItem();
		proc.putXX(0x00080100, "P" + RUN);
		proc.putXX(0x00080102, "99T");
		proc.putXX(0x00080104, "Proc A1");
		// Instance 2 of series A1.1 gets no file location, because holder adds one only for
		// instance number 1.
		DtoHolder h1 = holder(a1), h2 = holder(instance(PID_A, a, A1, A1 + ".1", 2, 0x00080020, "20240102",
				0x00080030, "101530", 0x00080090, WELBY + "\\" + KILDARE));
		// Series A1.2 is CT, while the others keep the default OT, so study A1 answers OT\CT as
		// its modalities.
		DtoHolder h3 = holder(instance(PID_A, a, A1, A1 + ".2", 1, 0x00080060, "CT", 0x00080020, "20240102",
				0x00080030, "101530", 0x00080090, WELBY + "\\" + KILDARE));
		// A2 has no study time and only KILDARE, so queries on WELBY never find it.
		DtoHolder h4 = holder(instance(PID_A, a, A2, A2 + ".1", 1, 0x00080020, "20230505", 0x00080090, KILDARE));
		// Only the first holder of A1 gets a mandant, and A1 still answers to mandant 1.
		mandants(h1, "1");
		mandants(h4, "1", "3");
		// Each holder is flushed on its own, so patient A and study A1 arrive several times, as
		// they would from separate C-Stores.
		flush(h1);
		flush(h2);
		flush(h3);
		flush(h4);
		// B's family name also starts with FAM, so FAM + "*" matches both patients, while FAM +
		// "?" matches both as well through the single letter x or y.
		DtoHolder h5 = holder(instance(PID_B, FAM + "y^Bert", B1, B1 + ".1", 1, 0x00080020, "20240110",
				0x00080030, "143000", 0x00080090, ONEIL));
		mandants(h5, "2");
		flush(h5);
	}

	@AfterAll
	static void restoreCfgDir() {
		// A null earlier value means the property was unset, so it is cleared instead of being set
		// to null.
		if (oldCfgDir == null)
			System.clearProperty("archive.cfg.dir");
		else
			System.setProperty("archive.cfg.dir", oldCfgDir);
	}

	/** Instance n of series ser in study sty of patient pid, with the further tag/value pairs tv. */
	private static Dataset instance(String pid, String name, String sty, String ser, int n, Object... tv) {
		// The DicomFiles defaults fill every other tag, and the name, the UIDs, the instance
		// number and the tv pairs override them.
		Dataset ds = DicomFiles.dataset(pid, 2, 2, 8);
		ds.putXX(0x00100010, name);
		ds.putXX(0x0020000D, sty);
		ds.putXX(0x0020000E, ser);
		// The SOP instance UID is the series UID plus the instance number, so instance 2 of A1.1
		// is A1 + ".1.2".
		ds.putXX(0x00080018, ser + "." + n);
		ds.putXX(0x00200013, "" + n);
		// tv alternates an Integer tag and a String value, so the wrong types throw
		// ClassCastException and an odd count runs past the array end.
		for (int i = 0; i < tv.length; i += 2)
			ds.putXX((Integer) tv[i], (String) tv[i + 1]);
		return ds;
	}

	/** The holder DcmToDto makes of ds, with the lists, header and file location the server adds. */
	private static DtoHolder holder(Dataset ds) throws Exception {
		DtoHolder holder = new DtoHolder(DcmToDto.CStore);
		DcmToDto conv = Received.convert(holder, ds);
		// Only the first instance of each series gets a file location, and it is attached to the
		// series DTO the converter used last (number 11). The location's last value is the series
		// UID.
		if ("1".equals(ds.getString(0x00200013, 0))) {
			FileLocationDto fl = new FileLocationDto();
			fl.setValues(new Object[] { null, null, "FL1", "localhost", dir.toString(), ds.getString(0x0020000E, 0) });
			holder.addExtDto(fl, conv.getLastUsedDto(11));
		}
		return holder;
	}

	private static void mandants(DtoHolder h, String... nrs) {
		// The holder's first value is the patient, and its first study is the only one, since each
		// holder comes from a single instance.
		StudyDto sty = (StudyDto) ((PatientDto) h.values().iterator().next()).getStudies().get(0);
		for (String nr : nrs) {
			StudyMandantDto m = new StudyMandantDto();
			m.setDtoValueFast(2, nr);
			h.addExtDto(m, sty);
		}
	}

	private static void flush(DtoHolder... holders) throws Exception {
		// flushDtoHolders takes an ArrayList, so the varargs are copied into one.
		new StoreDBManag().flushDtoHolders(new ArrayList<DtoHolder>(Arrays.asList(holders)), LOG);
	}

	/** An identifier of the given tag/value pairs; a null value gives an empty key. */
	private static Dataset id(Object... tv) {
		Dataset ds = DcmObjectFactory.getInstance().newDataset();
		for (int i = 0; i < tv.length; i += 2)
			ds.putXX((Integer) tv[i], (String) tv[i + 1]);
		return ds;
	}

	/** The patient trees the query of id at level answers. */
	private static ArrayList fetch(Dataset id, String level, String[] tnr) throws Exception {
		DtoConnect c = new DtoConnect();
		try {
			// The connection is removed in the finally block even when the filter or the fetch
			// throws. The result of all() is taken before that happens.
			c.create(1);
			// tnr is the list of mandant numbers to allow, and the tests show that an empty or
			// null list gives no restriction.
			return new DtoSqlFetcher(c, new DatasetToFilter(tnr, LOG).convert(id, level)).all();
		} finally {
			c.remove();
		}
	}

	/** The response datasets of the query, one per answered entity of the level. */
	private static List<Dataset> query(Dataset id, String level, String... tnr) throws Exception {
		// The level name gives a depth from 0 for PATIENT to 3 for IMAGE. An unknown name gives
		// -1, which produces no answers at all.
		int lv = Arrays.asList("PATIENT", "STUDY", "SERIES", "IMAGE").indexOf(level);
		DtoToDataset conv = new DtoToDataset(DcmObjectFactory.getInstance());
		List<Dataset> res = new ArrayList<Dataset>();
		for (Object p : fetch(id, level, tnr)) {
			PatientDto pat = (PatientDto) p;
			// At each depth an answer is made only at the asked level, and deeper lists are
			// replaced by empty ones so the walk stops there. Each answer still carries its
			// parents' values.
			if (lv == 0)
				res.add(conv.convert(pat, null, null, null, id, false));
			for (Object s : lv > 0 ? pat.getStudies() : new ArrayList()) {
				StudyDto sty = (StudyDto) s;
				if (lv == 1)
					res.add(conv.convert(pat, sty, null, null, id, false));
				for (Object e : lv > 1 ? sty.getSeries() : new ArrayList()) {
					SeriesDto ser = (SeriesDto) e;
					if (lv == 2)
						res.add(conv.convert(pat, sty, ser, null, id, false));
					for (Object i : lv > 2 ? ser.getInstances() : new ArrayList())
						res.add(conv.convert(pat, sty, ser, (InstanceDto) i, id, false));
				}
			}
		}
		return res;
	}

	/** Per answer, the values of tag joined by backslashes, sorted. */
	private static List<String> values(List<Dataset> answers, int tag) {
		List<String> res = new ArrayList<String>();
		for (Dataset ds : answers)
			res.add(ds.getStrings(tag) == null ? null : String.join("\\", ds.getStrings(tag)));
		res.sort(null);
		return res;
	}

	@Test
	void aStudyQueryAnswersTheMatchingStudiesWithTheirStoredValues() throws Exception {
		// FAM + "?" matches the family names FAM x and FAM y. The January 2024 range keeps A1
		// (0102) and B1 (0110) and drops A2 (2023). The null values are return keys only.
		List<Dataset> res = query(id(0x00100010, FAM + "?", 0x00100020, null, 0x00080020, "20240101-20240131",
				0x00080030, null, 0x00080061, null, 0x0020000D, null, 0x00080050, null), "STUDY");
		assertEquals(Arrays.asList(A1, B1), values(res, 0x0020000D));
		// The matching A1 answer is picked whichever order the two answers come in.
		Dataset a1 = res.get(res.get(0).getString(0x0020000D, 0).equals(A1) ? 0 : 1);
		// OT\CT joins the modalities of A1's two series, and the accession number is the
		// DicomFiles default built from the patient id.
		assertEquals(Arrays.asList(FAM + "x^Anna", PID_A, "20240102", "101530", "OT\\CT", "ACC-" + PID_A),
				Arrays.asList(a1.getString(0x00100010, 0), a1.getString(0x00100020, 0), a1.getString(0x00080020, 0),
						a1.getString(0x00080030, 0), String.join("\\", a1.getStrings(0x00080061)), a1.getString(0x00080050, 0)));
		// The birth date is stored but was not asked for, so the answer leaves it out.
		assertNull(a1.get(0x00100030));
	}

	@Test
	void seriesAndImageQueriesNarrowToOneSeriesAndOneInstanceAndPatientsAnswerOnce() throws Exception {
		// The CT key narrows study A1 to series A1.2.
		List<Dataset> res = query(id(0x0020000D, A1, 0x00080060, "CT", 0x0020000E, null), "SERIES");
		assertEquals(Arrays.asList(A1 + ".2"), values(res, 0x0020000E));
		assertEquals(Arrays.asList("CT"), values(res, 0x00080060));
		// Instance number 2 in series A1.1 leaves exactly one instance, with the UID A1 + ".1.2".
		res = query(id(0x0020000D, A1, 0x0020000E, A1 + ".1", 0x00200013, "2", 0x00080018, null), "IMAGE");
		assertEquals(Arrays.asList(A1 + ".1.2"), values(res, 0x00080018));
		// With mandants 1, 2 and 3 every study is allowed, yet patient A answers once although it
		// has two studies.
		assertEquals(Arrays.asList(PID_A, PID_B), values(query(id(0x00100010, FAM + "*", 0x00100020, null), "PATIENT", "1", "2", "3"), 0x00100020));
	}

	@Test
	void aReferringPhysicianFindsHisStudiesWithTheirWholePhysicianList() throws Exception {
		// The answer lists both of A1's physicians, not only the one that matched.
		List<Dataset> res = query(id(0x00080090, WELBY, 0x0020000D, null), "STUDY");
		assertEquals(Arrays.asList(A1), values(res, 0x0020000D));
		List<String> names = Arrays.asList(res.get(0).getStrings(0x00080090));
		names.sort(null);
		assertEquals(Arrays.asList(KILDARE, WELBY), names);
		assertEquals(Arrays.asList(A1, A2), values(query(id(0x00080090, "k" + RUN + "*", 0x0020000D, null), "STUDY"), 0x0020000D));
		assertEquals(Arrays.asList(B1), values(query(id(0x00080090, ONEIL, 0x0020000D, null), "STUDY"), 0x0020000D));
	}

	@Test
	void aPhysicianStoredFromItsIdentificationItemIsFoundByNameAndByTheItem() throws Exception {
		String pid = "DTF-C-" + RUN, c1 = UID + ".4", rita = "R" + RUN + "^Rita";
		// Patient C's name starts with Cz, not FAM, so the FAM queries of other tests never see
		// it, whichever order the tests run in.
		flush(holder(DicomFiles.referringPhysician(instance(pid, "Cz" + RUN + "^Cleo", c1, c1 + ".1", 1), rita, true)));
		assertEquals(Arrays.asList(c1), values(query(id(0x00080090, rita, 0x0020000D, null), "STUDY"), 0x0020000D));

		// This key carries the name together with the identification item that has both codes, and
		// the answer returns the item with its stored code values.
		List<Dataset> res = query(DicomFiles.referringPhysician(id(0x0020000D, null), rita, true), "STUDY");
		assertEquals(Arrays.asList(c1), values(res, 0x0020000D));
		Dataset item = res.get(0).getItem(0x00080096);
		assertEquals(Arrays.asList("RR1", "LOC", "Rita", "IN1", "LOC", "Bars Clinic"), Arrays.asList(
				item.getItem(0x00401101).getString(0x00080100, 0), item.getItem(0x00401101).getString(0x00080102, 0),
				item.getItem(0x00401101).getString(0x00080104, 0), item.getItem(0x00080082).getString(0x00080100, 0),
				item.getItem(0x00080082).getString(0x00080102, 0), item.getItem(0x00080082).getString(0x00080104, 0)));
		// another person or institution code matches nothing
		for (int seq : new int[] { 0x00401101, 0x00080082 }) {
			// Changing the code value in only the person or only the institution sequence to XX9
			// must leave no answers. The hex tag in the message names the failing sequence.
			Dataset other = DicomFiles.referringPhysician(id(0x0020000D, null), rita, true);
			other.getItem(0x00080096).getItem(seq).putXX(0x00080100, "XX9");
			assertEquals(0, query(other, "STUDY").size(), Integer.toHexString(seq));
		}
	}

	@Test
	void mandantsRestrictTheStudiesAndNoneLeavesAll() throws Exception {
		Dataset id = id(0x00100010, FAM + "*", 0x0020000D, null);
		// Mandants 2 and 3 give A2 (stored with 3) and B1 (stored with 2), while mandants 1 and 3
		// give A1 and A2.
		assertEquals(Arrays.asList(A2, B1), values(query(id, "STUDY", "2", "3"), 0x0020000D));
		assertEquals(Arrays.asList(A1, A2), values(query(id, "STUDY", "1", "3"), 0x0020000D));
		assertEquals(Arrays.asList(A1, A2, B1), values(query(id, "STUDY"), 0x0020000D));
		assertEquals(Arrays.asList(A1, A2, B1), values(query(id, "STUDY", (String[]) null), 0x0020000D));
		// At patient level, mandant 2 leaves only patient B, since B1 is B's only study with that
		// mandant.
		assertEquals(Arrays.asList(PID_B), values(query(id(0x00100010, FAM + "*", 0x00100020, null), "PATIENT", "2"), 0x00100020));
	}

	@Test
	void dateRangesAreOpenOrClosedAndCombineWithATimeRange() throws Exception {
		// The time range 1000-1100 keeps A1 (101530) but drops B1 (143000), while -1500 keeps
		// both. A2 falls outside the date range in both cases.
		String[][] cases = { { "20240102", null, A1 }, { "20240105-", null, B1 }, { "-20231231", null, A2 },
				{ "20240102-20240110", "1000-1100", A1 }, { "20240102-20240110", "-1500", A1 + "\\" + B1 } };
		for (String[] c : cases)
			assertEquals(Arrays.asList(c[2].split("\\\\")), values(query(id(0x00100010, FAM + "*", 0x00080020, c[0],
					0x00080030, c[1], 0x0020000D, null), "STUDY"), 0x0020000D), c[0] + " " + c[1]);
	}

	@Test
	void multiValuedKeysNamePartsAndCodeSequencesMatch() throws Exception {
		// Each value of a multi-valued UID key matches on its own, so both studies come back.
		assertEquals(Arrays.asList(A1, B1), values(query(id(0x0020000D, A1 + "\\" + B1), "STUDY"), 0x0020000D));
		// Of MR\CT only CT exists in A1, so only series A1.2 answers.
		assertEquals(Arrays.asList(A1 + ".2"), values(query(id(0x0020000D, A1, 0x00080060, "MR\\CT", 0x0020000E, null), "SERIES"), 0x0020000E));
		// FAM?^B* matches the name by its parts: one letter after FAM, then a given name that
		// starts with B, which fits only Bert.
		assertEquals(Arrays.asList(PID_B), values(query(id(0x00100010, FAM + "?^B*", 0x00100020, null), "PATIENT"), 0x00100020));
		assertEquals(Arrays.asList(PID_A), values(query(id(0x00100010, FAM + "x^Anna", 0x00100020, null), "PATIENT"), 0x00100020));

		Dataset id = id(0x00100010, FAM + "*", 0x0020000D, null);
		// An item with a code value and an empty meaning matches only A1's stored procedure and
		// asks for its meaning.
		Dataset item = id.putXX(0x00081032).addNewItem();
		item.putXX(0x00080100, "P" + RUN);
		item.putXX(0x00080104);
		List<Dataset> res = query(id, "STUDY");
		assertEquals(Arrays.asList(A1), values(res, 0x0020000D));
		assertEquals("Proc A1", res.get(0).getItem(0x00081032).getString(0x00080104, 0));
		// A second, empty item added to the key sequence makes it match all three studies.
		id.putXX(0x00081032).addNewItem();
		assertEquals(Arrays.asList(A1, A2, B1), values(query(id, "STUDY"), 0x0020000D));
		id = id(0x0020000D, A1, 0x0020000E, null);
		// An empty code value in this sequence still answers both series of A1, although neither
		// series stored such an item.
		id.putXX(0x00400260).addNewItem().putXX(0x00080100);
		assertEquals(Arrays.asList(A1 + ".1", A1 + ".2"), values(query(id, "SERIES"), 0x0020000E));
	}
}
