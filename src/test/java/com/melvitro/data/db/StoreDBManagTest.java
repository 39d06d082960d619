/*
 * Stores DICOM test datasets through StoreDBManag into the test database and checks the resulting
 * rows with plain JDBC queries. Each test builds datasets with dataset or newStudy, turns them
 * into holders with holder, passes them to flushDtoHolders through flush, and reads tables back
 * with rows and one. Patient ids carry RUN and a per-test prefix, so tests share one database
 * without seeing each other's rows. The sequence tests compare row-count deltas rather than
 * absolute counts. The class-wide temp directory holds the written files and is also set as
 * archive.cfg.dir for the whole class.
 */
package com.melvitro.data.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.convert.dcmtodto.DcmToDto;
import com.melvitro.convert.dcmtodto.DcmToDtoTest;
import com.melvitro.dto.base.holder.DtoHolder;
import com.melvitro.dto.instance.InstanceDto;
import com.melvitro.dto.patient.PatientDto;
import com.melvitro.dto.series.SeriesDto;
import com.melvitro.dto.study.StudyDto;
import com.melvitro.dto.study.StudyPhysicianDto;
import com.melvitro.log.base.Action;
import com.melvitro.reader.DataSetReader;
import com.melvitro.reader.dicom.convert.DatasetToDto;
import com.melvitro.testutil.DicomFiles;
import com.melvitro.testutil.Received;
import com.melvitro.util.Util;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dcm4che.data.Dataset;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StoreDBManagTest {

	/**
	 * Static, so the same directory serves every test and is already there when the BeforeAll
	 * method reads it.
	 */
	@TempDir
	static Path dir;

	/**
	 * The value archive.cfg.dir had before this class ran, or null when it was unset.
	 */
	private static String oldCfgDir;

	/** Makes the patient ids of this run distinct from those of earlier runs on the same database. */
	private static final String RUN = Long.toString(System.currentTimeMillis(), 36);

	/**
	 * Log message handed to every flush and to the error write of the store-error test.
	 */
	private final ArchiveLogMessage log = new ArchiveLogMessage(new Action("test"), "StoreDBManagTest");

	@BeforeAll
	static void cfgDir() {
		// System.setProperty returns the previous value, which restoreCfgDir needs to undo this
		// change.
		oldCfgDir = System.setProperty("archive.cfg.dir", dir.toString());
	}

	@AfterAll
	static void restoreCfgDir() {
		// A null old value means the property was absent, so it is cleared; System.setProperty
		// would reject a null value.
		if (oldCfgDir == null)
			System.clearProperty("archive.cfg.dir");
		else
			System.setProperty("archive.cfg.dir", oldCfgDir);
	}

	/** The dataset of test file instance n of patient pid: same study and series, SOP UID ending .3.n. */
	private static Dataset dataset(String pid, int n) throws Exception {
		// Every call with the same pid yields the same study and series UIDs, and only the SOP
		// instance UID gets the suffix below, so different n give different instances of one
		// series.
		Dataset ds = DicomFiles.dataset(pid, 2, 2, 8);
		ds.putXX(0x00080018, ds.getString(0x00080018, 0) + "." + n);
		// Writing the file and reading it back gives the dataset in the form a received file has;
		// the name pid_n keeps calls apart inside the shared temp directory.
		File f = DicomFiles.write(new File(dir.toFile(), pid + "_" + n + ".dcm"), ds, DicomFiles.EXPLICIT_LE);
		return new DataSetReader().readDataSet(f, true);
	}

	/** A holder converted from ds, its instance carrying the lists and header the server sets. */
	private static DtoHolder holder(Dataset ds) throws Exception {
		DtoHolder holder = new DtoHolder(DcmToDto.CStore);
		Received.convert(holder, ds);
		return holder;
	}

	private static SeriesDto series(DtoHolder h) {
		// Takes the holder's first patient and the first study and series below it; an empty
		// holder makes iterator().next() throw.
		PatientDto pat = (PatientDto) h.values().iterator().next();
		return (SeriesDto) ((StudyDto) pat.getStudies().get(0)).getSeries().get(0);
	}

	private DtoHolder flush(StoreDBManag manag, DtoHolder... holders) throws Exception {
		// The holders go into a modifiable ArrayList because Arrays.asList alone is fixed-size;
		// the holder flushDtoHolders returns is handed back.
		return manag.flushDtoHolders(new ArrayList<DtoHolder>(Arrays.asList(holders)), log);
	}

	private static List<Object[]> rows(String sql, Object... params) throws Exception {
		// Opens a new connection per query, so each check reads what the flush committed.
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/archive", "root", "");
				PreparedStatement ps = c.prepareStatement(sql)) {
			// JDBC parameters are 1-based, hence i + 1.
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			List<Object[]> res = new ArrayList<Object[]>();
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					// Each row becomes an array with one entry per selected column, in select
					// order.
					Object[] r = new Object[rs.getMetaData().getColumnCount()];
					for (int i = 0; i < r.length; i++)
						r[i] = rs.getObject(i + 1);
					res.add(r);
				}
			}
			return res;
		}
	}

	private static Object[] one(String sql, Object... params) throws Exception {
		List<Object[]> r = rows(sql, params);
		// Fails with the SQL as message unless exactly one row matched, so a duplicate row is
		// caught as well as a missing one.
		assertEquals(1, r.size(), sql);
		return r.get(0);
	}

	@Test
	void storesANewPatientWithItsWholeTree() throws Exception {
		String pid = "SDB1-" + RUN;
		Dataset ds = dataset(pid, 1);
		DtoHolder result = flush(new StoreDBManag(), holder(ds));

		Object[] pat = one("SELECT pk, familyName, numberOfRelatedStudies, numberOfPatientRelatedSeries,"
				+ " numberOfPatientRelatedInstances FROM Patient WHERE patID = ?", pid);
		// The pk set on the returned patient DTO must be the one written to the Patient row.
		assertEquals(((PatientDto) result.values().iterator().next()).getPk(), pat[0]);
		// Every counter is 1 for one patient holding one study, one series and one instance.
		assertEquals(Arrays.asList("Doe", 1, 1, 1), Arrays.asList(pat[1], pat[2], pat[3], pat[4]));
		Object[] sty = one("SELECT pk, numberOfStudyRelatedSeries, seriesInStudy, numberOfStudyRelatedInstances,"
				+ " modalitiesInStudy FROM Study WHERE patientPk = ?", pat[0]);
		assertEquals(Arrays.asList(1, 1, 1, "OT"), Arrays.asList(sty[1], sty[2], sty[3], sty[4]));
		Object[] ser = one("SELECT pk, numberOfSeriesRelatedInstances FROM Series WHERE studyPk = ?", sty[0]);
		assertEquals(1, ser[1]);
		Object[] inst = one("SELECT pk, md5List, flList, tsxList FROM Instance WHERE seriesPk = ?", ser[0]);
		// The lists come from Received.convert: location FL1 and the explicit little-endian
		// transfer syntax the file was written with.
		assertEquals(Arrays.asList("FL1", DicomFiles.EXPLICIT_LE), Arrays.asList(inst[2], inst[3]));
		assertTrue(((String) inst[1]).startsWith("md5:"));
		// The header row's pk is the instance pk with h appended, e.g. pk abc gives abch, and the
		// row points at the series as well.
		Object[] head = one("SELECT pk, seriesPK, header FROM DcmHeader WHERE instancePK = ?", inst[0]);
		assertEquals(Arrays.asList(inst[0] + "h", ser[0]), Arrays.asList(head[0], head[1]));
		// The stored header bytes must equal the dataset serialized with the same transfer syntax.
		assertArrayEquals(new Util().datesetToByteA(ds, DicomFiles.EXPLICIT_LE), (byte[]) head[2]);
		assertEquals("Welby^Marcus", one("SELECT persName FROM StudyPhysician WHERE studyPk = ?", sty[0])[0]);
		assertTrue(((String) one("SELECT referencedSOPInstanceUID FROM ReferencedStudySeq WHERE studyPk = ?", sty[0])[0]).endsWith(".9"));
	}

	@Test
	void aPhysicianIdentificationItemStoresItsNameWithPersonAndInstitutionCodesApart() throws Exception {
		String pid = "SDB8-" + RUN;
		// Adds a referring physician identification item with name, person code and, because of
		// true, an institution code.
		Dataset ds = DicomFiles.referringPhysician(dataset(pid, 1), "Ref^Rita", true);
		flush(new StoreDBManag(), holder(ds));
		String sql = "SELECT h.persName, h.persCodeValue, h.persCodeMeaning, h.instCodeValue, h.instCodeMeaning FROM StudyPhysician h"
				+ " JOIN Study s ON h.studyPk = s.pk JOIN Patient p ON s.patientPk = p.pk WHERE p.patID = ? AND h.relationType = ?";
		List<Object> want = Arrays.asList("Ref^Rita", "RR1", "Rita", "IN1", "Bars Clinic");
		// The relation type is stored as the tag in decimal: 0x00080096 = 8 * 65536 + 150 gives
		// the string 524438.
		assertEquals(want, Arrays.asList(one(sql, pid, "" + 0x00080096)));
		// Converting the same dataset straight to DTOs must yield the same five values, read
		// through the named getters and DTO fields 8, 11 and 14.
		StudyPhysicianDto phys = (StudyPhysicianDto) ((StudyDto) new DatasetToDto().__convert(ds).getStudies().get(0)).getStudyPhysicians().get(0);
		assertEquals(want, Arrays.asList(phys.getPersName(), phys.getPersCodeValue(), phys.getDtoValue(8), phys.getDtoValue(11), phys.getDtoValue(14)));

		// Passing false leaves the institution code out; the P on the patient id lets the query
		// find only this second store.
		flush(new StoreDBManag(), holder(DicomFiles.referringPhysician(dataset(pid + "P", 1), "Ref^Rita", false)));
		// Without an institution code both institution columns are null, while the person part is
		// stored as before.
		assertEquals(Arrays.asList("Ref^Rita", "RR1", "Rita", null, null), Arrays.asList(one(sql, pid + "P", "" + 0x00080096)));
	}

	@Test
	void aFurtherInstanceOfAStoredSeriesAddsOnlyItsInstance() throws Exception {
		String pid = "SDB2-" + RUN;
		flush(new StoreDBManag(), holder(dataset(pid, 1)));
		// Instance 2 carries a new patient name, but a plain StoreDBManag keeps the stored
		// patient.
		Dataset ds = dataset(pid, 2);
		ds.putXX(0x00100010, "Roe^Richard");
		flush(new StoreDBManag(), holder(ds));

		String counts = "SELECT p.familyName, p.numberOfRelatedStudies, p.numberOfPatientRelatedSeries,"
				+ " p.numberOfPatientRelatedInstances, s.numberOfStudyRelatedSeries, s.numberOfStudyRelatedInstances,"
				+ " e.numberOfSeriesRelatedInstances, (SELECT COUNT(*) FROM Instance i WHERE i.seriesPk = e.pk),"
				+ " (SELECT COUNT(*) FROM StudyPhysician h WHERE h.studyPk = s.pk), (SELECT COUNT(*) FROM PatientDmg d WHERE d.patientPk = p.pk)"
				+ " FROM Patient p JOIN Study s ON s.patientPk = p.pk JOIN Series e ON e.studyPk = s.pk WHERE p.patID = ?";
		// Worked values: name still Doe; one study and one series; two instances at patient, study
		// and series level and two Instance rows; one physician and one PatientDmg row, so the
		// second store added only its instance.
		assertEquals(Arrays.asList("Doe", 1, 1, 2, 1, 2, 2, 2L, 1L, 1L), Arrays.asList(one(counts, pid)));

		StoreDBManag manag = new StoreDBManag();
		// With setUpdatePatient the patient columns are taken from the incoming data.
		manag.setUpdatePatient(true);
		// Instance 3 and the already stored instance 2 go in one flush: the instance counts rise
		// from 2 to 3, not 4, so the repeated instance is not stored again, and the name changes
		// to Roe.
		flush(manag, holder(dataset(pid, 3)), holder(ds));
		assertEquals(Arrays.asList("Roe", 1, 1, 3, 1, 3, 3, 3L, 1L, 1L), Arrays.asList(one(counts, pid)));
	}

	/** Rows per sequence table: patient, study, series, then instance level. */
	private static List<Object> sequenceRows() throws Exception {
		// Order matters: added compares by position, and the expected lists put ten tables of the
		// upper levels before the seven instance-level ones.
		String[] tables = { "InsurancePlan", "Language", "ReferencedStudySeq", "StudyProc", "StudyReqProc",
				"StudyAdmittingDiag", "PerformedProcedureStepSeq", "SeriesRequestAttribute", "RequestAttributeSps",
				"SeriesPerformedProt", "VerifyObserverSeq", "VerifyingObserverIdentCodeSeq", "RefRequestSeq",
				"RequestProcCodeSeq", "ConceptNameCodeSeq", "InstReferencedSeriesSeq", "InstReferencedImageSeq" };
		List<Object> res = new ArrayList<Object>();
		for (String t : tables)
			res.add(one("SELECT COUNT(*) FROM " + t)[0]);
		return res;
	}

	/** Per table, the rows added since before. */
	private static List<Long> added(List<Object> before) throws Exception {
		List<Object> now = sequenceRows();
		List<Long> res = new ArrayList<Long>();
		for (int i = 0; i < now.size(); i++)
			res.add((Long) now.get(i) - (Long) before.get(i));
		return res;
	}

	@Test
	void aSequenceItemEqualToOneAlreadyThereIsNotStoredAgain() throws Exception {
		// A time-based study UID keeps this study apart from studies of earlier runs.
		String pid = "SDB9-" + RUN, uid = "2.25.9" + System.currentTimeMillis();
		List<Object> before = sequenceRows();
		// Two instances of one series: each upper-level table gains one row, each instance-level
		// table two.
		flush(new StoreDBManag(), holder(DcmToDtoTest.dataset(pid, uid, uid + ".1", uid + ".1.1")),
				holder(DcmToDtoTest.dataset(pid, uid, uid + ".1", uid + ".1.2")));
		List<Long> once = Arrays.asList(1L, 1L, 1L, 1L, 1L, 1L, 1L, 1L, 1L, 1L, 2L, 2L, 2L, 2L, 2L, 2L, 2L);
		assertEquals(once, added(before));

		// Storing instance .1.2 again leaves every delta as it was.
		flush(new StoreDBManag(), holder(DcmToDtoTest.dataset(pid, uid, uid + ".1", uid + ".1.2")));
		assertEquals(once, added(before));

		Dataset other = DcmToDtoTest.dataset(pid, uid, uid + ".1", uid + ".1.3");
		// Changes the code value of the first procedure code item, so this instance's study
		// procedure item differs from the stored one.
		other.getItem(0x00081032).putXX(0x00080100, "PROC2");
		flush(new StoreDBManag(), holder(other));
		// Only StudyProc, at position 3, gets a second row, while each instance-level table
		// reaches 3 for three instances.
		assertEquals(Arrays.asList(1L, 1L, 1L, 2L, 1L, 1L, 1L, 1L, 1L, 1L, 3L, 3L, 3L, 3L, 3L, 3L, 3L), added(before));
		assertEquals(2L, one("SELECT COUNT(*) FROM StudyProc p JOIN Study s ON p.studyPk = s.pk WHERE s.studyUID = ?", uid)[0]);
	}

	@Test
	void equalSequenceItemsOfInstancesConvertedIntoOneHolderAreStoredOnce() throws Exception {
		String pid = "SDB10-" + RUN, uid = "2.25.10" + System.currentTimeMillis();
		List<Object> before = sequenceRows();
		// Both datasets are converted into one holder before any flush, so equal items must be
		// recognized within a single flush.
		DtoHolder h = new DtoHolder(DcmToDto.CStore);
		Received.convert(h, DicomFiles.referringPhysician(DcmToDtoTest.dataset(pid, uid, uid + ".1", uid + ".1.1"), "Ref^Rita", true));
		Received.convert(h, DicomFiles.referringPhysician(DcmToDtoTest.dataset(pid, uid, uid + ".1", uid + ".1.2"), "Ref^Rita", true));
		flush(new StoreDBManag(), h);
		assertEquals(Arrays.asList(1L, 1L, 1L, 1L, 1L, 1L, 1L, 1L, 1L, 1L, 2L, 2L, 2L, 2L, 2L, 2L, 2L), added(before));
		String sql = "SELECT s.numberOfStudyRelatedSeries, s.numberOfStudyRelatedInstances, (SELECT COUNT(*) FROM StudyPhysician h"
				+ " WHERE h.studyPk = s.pk), (SELECT COUNT(*) FROM SeriesPhysician h JOIN Series e ON h.seriesPk = e.pk"
				+ " WHERE e.studyPk = s.pk) FROM Study s WHERE s.studyUID = ?";
		// One series, two instances, and two rows each of study and series physicians, not four,
		// so the second instance's equal items were dropped.
		assertEquals(Arrays.asList(1, 2, 2L, 2L), Arrays.asList(one(sql, uid)));

		Dataset other = DicomFiles.referringPhysician(DcmToDtoTest.dataset(pid, uid, uid + ".1", uid + ".1.3"), "Ref^Rita", true);
		other.getItem(0x00081032).putXX(0x00080100, "PROC2");
		// The holder already flushed once is reused and gets a third instance with a different
		// procedure code.
		Received.convert(h, other);
		flush(new StoreDBManag(), h);
		assertEquals(Arrays.asList(1L, 1L, 1L, 2L, 1L, 1L, 1L, 1L, 1L, 1L, 3L, 3L, 3L, 3L, 3L, 3L, 3L), added(before));
		// The instance count reaches 3 while the physician rows stay at 2.
		assertEquals(Arrays.asList(1, 3, 2L, 2L), Arrays.asList(one(sql, uid)));
	}

	/** Stores patient pid, when relatedPk is given pointing at that patient; returns its pk. */
	private String storeRelated(String pid, String relatedPk) throws Exception {
		// The relation is written only after the store, so the store itself never follows it; a
		// null relatedPk stores SQL NULL.
		flush(new StoreDBManag(), holder(dataset(pid, 1)));
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/archive", "root", "");
				PreparedStatement ps = c.prepareStatement("UPDATE Patient SET relatedPatientPK = ? WHERE patID = ?")) {
			ps.setString(1, relatedPk);
			ps.setString(2, pid);
			// Exactly one Patient row must have been updated; any other count means pid is not
			// unique.
			assertEquals(1, ps.executeUpdate());
		}
		return (String) one("SELECT pk FROM Patient WHERE patID = ?", pid)[0];
	}

	/** A dataset of patient pid with a study and series of its own, told apart by suffix. */
	private static Dataset newStudy(String pid, String suffix) throws Exception {
		Dataset ds = dataset(pid, 1);
		// Suffixing the study, series and instance UIDs makes a study the database does not hold
		// yet, e.g. suffix .7 turns a study UID x into x.7.
		for (int tag : new int[] { 0x0020000D, 0x0020000E, 0x00080018 })
			ds.putXX(tag, ds.getString(tag, 0) + suffix);
		return ds;
	}

	@Test
	void aPatientPointingAtARelatedPatientIsReplacedByIt() throws Exception {
		String pidB = "SDB3B-" + RUN, pidA = "SDB3A-" + RUN;
		// B is stored unrelated, then A is stored pointing at B's pk.
		String pkB = storeRelated(pidB, null);
		String pkA = storeRelated(pidA, pkB);
		DtoHolder result = flush(new StoreDBManag(), holder(newStudy(pidA, ".7")));

		PatientDto pat = (PatientDto) result.values().iterator().next();
		// The flush hands back patient B, not A, although the dataset names A.
		assertEquals(Arrays.asList(pkB, pidB), Arrays.asList(pat.getPk(), pat.getPatID()));
		String study = ((String) one("SELECT studyUID FROM Study WHERE patientPk = ?", pkA)[0]) + ".7";
		assertEquals(pkB, one("SELECT patientPk FROM Study WHERE studyUID = ?", study)[0]);
		// B holds its own study and the new one, while A keeps only its first study.
		assertEquals(Arrays.asList(2, 1), Arrays.asList(one("SELECT b.numberOfRelatedStudies, a.numberOfRelatedStudies"
				+ " FROM Patient b, Patient a WHERE b.pk = ? AND a.pk = ?", pkB, pkA)));
	}

	@Test
	void relatedPatientsAreFollowedToTheEndAndADanglingRelationStopsTheFlush() throws Exception {
		String pidC = "SDB4C-" + RUN, pidB = "SDB4B-" + RUN, pidA = "SDB4A-" + RUN;
		String pkC = storeRelated(pidC, null);
		// Builds the chain A to B to C; the inner storeRelated returns B's pk for A to point at.
		storeRelated(pidA, storeRelated(pidB, pkC));
		flush(new StoreDBManag(), holder(newStudy(pidA, ".7")));
		// The new study of A lands on C at the end of the chain, giving C two studies.
		assertEquals(2, one("SELECT numberOfRelatedStudies FROM Patient WHERE pk = ?", pkC)[0]);

		String pidD = "SDB4D-" + RUN;
		// The relation points at a pk the test never stored, so the chain ends nowhere.
		storeRelated(pidD, "0123456789abcdef0123456789abcdef");
		StoreDBManagException e = assertThrows(StoreDBManagException.class,
				() -> flush(new StoreDBManag(), holder(newStudy(pidD, ".7"))));
		// The failing lookup shows as ExceptionHandleSelectSessions, and D still has only the
		// study from storeRelated, so the new study was not written.
		assertEquals(StoreDBManagException.ExceptionHandleSelectSessions, e.getExceptionType());
		assertEquals(1L, one("SELECT COUNT(*) FROM Study s JOIN Patient p ON s.patientPk = p.pk WHERE p.patID = ?", pidD)[0]);
	}

	@Test
	void anInstanceWithAnEmptyListOrAFailingRowCommitsNothing() throws Exception {
		// Cases 0 to 2 empty one list field each, and case 3 keeps the lists but sets field 2 to a
		// value the insert refuses; fields holds the DTO index of each case.
		String[] names = { "Md5List", "FlList", "TsxList", null };
		int[] fields = { 12, 26, 27, 2 };
		for (int i = 0; i < names.length; i++) {
			String pid = "SDB5-" + i + "-" + RUN;
			DtoHolder h = holder(dataset(pid, 1));
			InstanceDto inst = (InstanceDto) series(h).getInstances().get(0);
			// An empty string for the list cases, and for the last case 1.2.3 repeated 20 times,
			// which is 100 characters.
			inst.setDtoValueFast(fields[i], names[i] != null ? "" : "1.2.3".repeat(20));
			StoreDBManagException e = assertThrows(StoreDBManagException.class, () -> flush(new StoreDBManag(), h));
			// Empty lists are caught while counts are set, with a message naming the list; the
			// long value fails only when rows are inserted.
			if (names[i] != null) {
				assertEquals(StoreDBManagException.ExceptionSetRelatedCounts, e.getExceptionType());
				assertTrue(e.getExceptionMessage().startsWith(names[i] + " of InstanceDto is empty"), e.getExceptionMessage());
			} else
				assertEquals(StoreDBManagException.ExceptionHandleInsertSessions, e.getExceptionType());
			// In every case no Patient row exists, so nothing of the failed flush was committed.
			assertEquals(0L, one("SELECT COUNT(*) FROM Patient WHERE patID = ?", pid)[0]);
		}
	}

	@Test
	void aWrittenStoreErrorReadsBackWithItsHoldersAndReplaysAsAFirstStore() throws Exception {
		String pid = "SDB6-" + RUN;
		DtoHolder h = holder(dataset(pid, 1));
		InstanceDto inst = (InstanceDto) series(h).getInstances().get(0);
		Object value = inst.getDtoValue(2);
		// Breaks the instance so the flush fails at insert, which gives an exception to write.
		inst.setDtoValueFast(2, "1.2.3".repeat(20));
		StoreDBManagException e = assertThrows(StoreDBManagException.class, () -> flush(new StoreDBManag(), h));
		// The value is restored before writing, so the written holder can be stored on replay.
		inst.setDtoValueFast(2, value);
		// Listing the save directory before and after writing identifies the new file.
		List<File> before = Arrays.asList(StoreDBManagException.getSaveDir().listFiles());
		e.write(new ArrayList<DtoHolder>(Arrays.asList(h)), log);
		File written = null;
		for (File f : StoreDBManagException.getSaveDir().listFiles())
			if (!before.contains(f))
				written = f;
		assertTrue(written.getName().startsWith("StoreDBError") && written.getName().endsWith(".StoreDBErr"));

		StoreDBManagException read = StoreDBManagException.read(written, null);
		// The type reads back as 9, with its name ExceptionHandleInsertSessions and the original
		// message.
		assertEquals(Arrays.asList(9, "ExceptionHandleInsertSessions", e.getExceptionMessage()),
				Arrays.asList(read.getExceptionType(), read.getIntMessage(), read.getExceptionMessage()));
		DtoHolder back = (DtoHolder) read.getListHolders().get(0);
		PatientDto pat = (PatientDto) back.values().iterator().next();
		assertEquals(pid, pat.getPatID());
		// The read-back patient has no pk, so the replay stores it as new instead of updating.
		assertNull(pat.getPk());
		assertEquals(1, series(back).getInstances().size());

		flush(new StoreDBManag(), back);
		// After the replay every counter is 1, as for a first store of one instance.
		assertEquals(Arrays.asList(1, 1, 1, 1, 1, 1, 1), Arrays.asList(one("SELECT p.numberOfRelatedStudies,"
				+ " p.numberOfPatientRelatedSeries, p.numberOfPatientRelatedInstances, s.numberOfStudyRelatedSeries,"
				+ " s.seriesInStudy, s.numberOfStudyRelatedInstances, e.numberOfSeriesRelatedInstances FROM Patient p"
				+ " JOIN Study s ON s.patientPk = p.pk JOIN Series e ON e.studyPk = s.pk WHERE p.patID = ?", pid)));
	}
}
