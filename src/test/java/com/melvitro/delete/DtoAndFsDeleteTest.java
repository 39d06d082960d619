/*
 * Exercises DtoAndFsDelete against the test database and the temp directory. Each test stores a
 * patient tree, either by converting datasets and flushing them with StoreDBManag in archive or by
 * building DTOs with StoredTrees, and then creates the files its locations point to. The delete
 * runs through main, with a level, an id and optionally PK, or through deleteTree,
 * deleteSeriesIfEmpty and deleteStudyIfEmpty on a DTO holding only the match value. Checks then
 * count rows, read the patient and study counters and look for files. Lines captures info log
 * lines for tests that assert how a location was removed, and one test runs main in a separate
 * JVM.
 */
package com.melvitro.delete;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.cfg.ConfigProps;
import com.melvitro.convert.dcmtodto.DcmToDto;
import com.melvitro.data.db.StoreDBManag;
import com.melvitro.dto.base.connect.StoredTrees;
import com.melvitro.dto.base.holder.DtoHolder;
import com.melvitro.dto.filelocation.FileLocationDto;
import com.melvitro.dto.instance.InstanceDto;
import com.melvitro.dto.patient.PatientDto;
import com.melvitro.dto.series.SeriesDto;
import com.melvitro.dto.study.StudyDto;
import com.melvitro.log.base.Action;
import com.melvitro.testutil.DicomFiles;

import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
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

class DtoAndFsDeleteTest {

	@TempDir
	static Path dir;

	private static String oldCfgDir;
	/**
	 * Saved so restore can reset the dump-SQL setting after the class.
	 */
	private static boolean oldDumpSql;
	/**
	 * This machine's host name; locations with it as URL are deleted locally, and another name
	 * such as archive2 is reached remotely.
	 */
	private static String host;

	/** Makes the ids of this run distinct from those of earlier runs on the same database. */
	private static final String RUN = Long.toString(System.currentTimeMillis(), 36);

	/** Keeps the info lines, which tell how a location was deleted. */
	static class Lines extends ArchiveLogMessage {
		/**
		 * Collects every info line, one per line, for indexOf checks in the tests.
		 */
		final StringBuilder text = new StringBuilder();

		Lines() {
			super(new Action("test"), "DtoAndFsDeleteTest");
		}

		public void addInfo(String t) {
			text.append(t).append('\n');
			// Still passes the line on, so normal logging is kept.
			super.addInfo(t);
		}
	}

	@BeforeAll
	static void setUp() throws Exception {
		// setProperty returns the old value or null, which restore uses.
		oldCfgDir = System.setProperty("archive.cfg.dir", dir.toString());
		oldDumpSql = ConfigProps.isDumpSql();
		host = InetAddress.getLocalHost().getHostName();
		// emptied location directories are removed with their empty parents: this one stays
		new File(dir.toFile(), "keep").createNewFile();
	}

	@AfterAll
	static void restore() {
		if (oldCfgDir == null)
			System.clearProperty("archive.cfg.dir");
		else
			System.setProperty("archive.cfg.dir", oldCfgDir);
		ConfigProps.setDumpSql(oldDumpSql);
	}

	/**
	 * Stores patient pid through DcmToDto and StoreDBManag: study uid.1 / series uid.2 with instances
	 * uid.3.1, uid.3.2 and study uid.1.7 / series uid.2.7 with uid.3.7.1; each series gets a location
	 * on this host, dir/pid/study/series, holding its instance files. Returns uid.
	 */
	private static String archive(String pid) throws Exception {
		// Two rounds, each its own flush: the plain UIDs with instances .1 and .2, then the .7
		// variant with one instance.
		for (String suffix : new String[] { "", ".7" }) {
			ArrayList<DtoHolder> holders = new ArrayList<DtoHolder>();
			// Two instances in the first round, one in the second.
			for (int n = 1; n <= (suffix.isEmpty() ? 2 : 1); n++) {
				Dataset ds = DicomFiles.dataset(pid, 2, 2, 8);
				for (int tag : new int[] { 0x0020000D, 0x0020000E, 0x00080018 })
					ds.putXX(tag, ds.getString(tag, 0) + suffix);
				// The instance number goes after the suffix, so the base uid.3 becomes uid.3.7.1
				// in the second round.
				ds.putXX(0x00080018, ds.getString(0x00080018, 0) + "." + n);
				DtoHolder holder = new DtoHolder(DcmToDto.CStore);
				DcmToDto conv = new DcmToDto(DcmToDto.CStore, holder);
				conv.convertSReturn(ds);
				// The instance DTO of the converted dataset; its lists and header are set by hand
				// here.
				InstanceDto inst = (InstanceDto) conv.getLastUsedDto(19);
				inst.setDtoValueFast(12, "md5");
				inst.setFlList("FL1");
				inst.setDtoValueFast(27, DicomFiles.EXPLICIT_LE);
				// A one-byte header is enough, since its content is never checked.
				inst.getDcmHeader().setDtoValueFast(4, new byte[] { 1 });
				holders.add(holder);
			}
			// One flush per round, so both instances of the first round share their study and
			// series.
			DtoHolder r = new StoreDBManag().flushDtoHolders(holders, new ArchiveLogMessage(new Action("test"), "store"));
			StudyDto sty = (StudyDto) ((PatientDto) r.values().iterator().next()).getStudies().get(0);
			SeriesDto ser = (SeriesDto) sty.getSeries().get(0);
			FileLocationDto fl = new FileLocationDto();
			// Values in order: no pk yet, the series pk, location name FL1, this host as URL,
			// dir/pid as mount, and study/series UID as path.
			fl.setValues(new Object[] { null, ser.getPk(), "FL1", host, new File(dir.toFile(), pid).getPath(),
					sty.getStudyUID() + "/" + ser.getSeriesUID() });
			StoredTrees.store(fl);
			files(fl, ser);
		}
		// The root depends only on pid, so callers append .1, .2 and .3.n to rebuild the stored
		// UIDs.
		return "2.25." + Math.abs(pid.hashCode());
	}

	/** Creates the location's directory with a file per instance of ser. */
	private static void files(FileLocationDto fl, SeriesDto ser) throws Exception {
		// Creates the whole path below the mount before the files go in.
		fl.toDir().mkdirs();
		for (Object o : ser.getInstances())
			assertTrue(fl.toFile((InstanceDto) o).createNewFile());
	}

	private static FileLocationDto location(SeriesDto ser, String name, String url, String mnt) {
		FileLocationDto fl = new FileLocationDto();
		// Unlike archive, the path is only the series UID and no series pk is given; the location
		// is added to ser so it is stored with the series.
		fl.setValues(new Object[] { null, null, name, url, new File(dir.toFile(), mnt).getPath(), ser.getSeriesUID() });
		ser.addOrSetDto(fl);
		return fl;
	}

	private static File file(String... names) {
		return Paths.get(dir.toString(), names).toFile();
	}

	private static List<Object> one(String sql, Object... params) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/archive", "root", "");
				PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			try (ResultSet rs = ps.executeQuery()) {
				// Exactly one row is allowed: the first next must succeed and the second must not.
				assertTrue(rs.next(), sql);
				List<Object> r = new ArrayList<Object>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					r.add(rs.getObject(i));
				assertFalse(rs.next(), sql);
				return r;
			}
		}
	}

	/** Patient counters, then the series and instance counters of the study uid. */
	private static List<Object> counters(String studyUid) throws Exception {
		return one("SELECT p.numberOfRelatedStudies, p.numberOfPatientRelatedSeries, p.numberOfPatientRelatedInstances,"
				+ " s.numberOfStudyRelatedSeries, s.seriesInStudy, s.numberOfStudyRelatedInstances"
				+ " FROM Patient p JOIN Study s ON s.patientPk = p.pk WHERE s.studyUID = ?", studyUid);
	}

	@Test
	void mainDeletesAStudyFromDatabaseAndDisk() throws Exception {
		String pid = "DEL1-" + RUN, uid = archive(pid);
		String styPk = (String) one("SELECT pk FROM Study WHERE studyUID = ?", uid + ".1").get(0);
		String serPk = (String) one("SELECT pk FROM Series WHERE studyPk = ?", styPk).get(0);
		String rows = "SELECT (SELECT COUNT(*) FROM Study WHERE pk = ?), (SELECT COUNT(*) FROM ReferencedStudySeq WHERE studyPk = ?),"
				+ " (SELECT COUNT(*) FROM StudyPhysician WHERE studyPk = ?), (SELECT COUNT(*) FROM Series WHERE pk = ?),"
				+ " (SELECT COUNT(*) FROM Instance WHERE seriesPk = ?), (SELECT COUNT(*) FROM DcmHeader WHERE seriesPK = ?),"
				+ " (SELECT COUNT(*) FROM FileLocation WHERE seriesPk = ?)";
		Object[] pks = { styPk, styPk, styPk, serPk, serPk, serPk, serPk };
		// Before the delete: one row each of study, referenced study item, physician, series and
		// location, plus two instances and two headers.
		assertEquals(Arrays.asList(1L, 1L, 1L, 1L, 2L, 2L, 1L), one(rows, pks));
		// The patient holds 2 studies, 2 series and 3 instances.
		assertEquals(Arrays.asList(2, 2, 3), counters(uid + ".1.7").subList(0, 3));

		// STY selects a study by its UID.
		DtoAndFsDelete.main(new String[] { "STY", uid + ".1" });

		assertEquals(Arrays.asList(0L, 0L, 0L, 0L, 0L, 0L, 0L), one(rows, pks));
		// Only the .7 study is left, so all six counters drop to 1.
		assertEquals(Arrays.asList(1, 1, 1, 1, 1, 1), counters(uid + ".1.7"));
		// The study's directory is gone, while the file of the other study's instance stays.
		assertFalse(file(pid, uid + ".1").exists());
		assertTrue(file(pid, uid + ".1.7", uid + ".2.7", uid + ".3.7.1").isFile());
	}

	@Test
	void instanceAndSeriesLevelsLowerTheCountersOfTheParentsLeft() throws Exception {
		String pid = "DEL2-" + RUN, uid = archive(pid);
		String insPk = (String) one("SELECT pk FROM Instance WHERE sopInstanceUID = ?", uid + ".3.1").get(0);

		// OBJ with a trailing PK selects the instance by its primary key.
		DtoAndFsDelete.main(new String[] { "OBJ", insPk, "PK" });
		// Worked counters: the patient has 2 studies, 2 series and 3 - 1 = 2 instances, and study
		// uid.1 keeps 1 series and 1 instance.
		assertEquals(Arrays.asList(2, 2, 2, 1, 1, 1), counters(uid + ".1"));
		// The series now counts 1 instance and still has its location row.
		assertEquals(Arrays.asList(1, 1L), one("SELECT numberOfSeriesRelatedInstances, (SELECT COUNT(*) FROM FileLocation f"
				+ " WHERE f.seriesPk = e.pk) FROM Series e WHERE seriesUID = ?", uid + ".2"));
		assertFalse(file(pid, uid + ".1", uid + ".2", uid + ".3.1").exists());
		assertTrue(file(pid, uid + ".1", uid + ".2", uid + ".3.2").isFile());

		DtoAndFsDelete.main(new String[] { "SER", uid + ".2.7" });
		// Deleting the only series of the .7 study leaves the patient with 1 series and 1 instance
		// and that study with zeros; the study row itself stays.
		assertEquals(Arrays.asList(2, 1, 1, 0, 0, 0), counters(uid + ".1.7"));
		assertFalse(file(pid, uid + ".1.7").exists());
	}

	@Test
	void anUnknownIdOrLevelOrAnUnsetMatchFieldIsRefused() throws Exception {
		Exception e = assertThrows(Exception.class, () -> DtoAndFsDelete.main(new String[] { "SER", "1.9.none." + RUN }));
		// An unknown UID ends in an exception rather than doing nothing.
		assertTrue(e.getMessage().startsWith("dto for delete not found"), e.getMessage());
		e = assertThrows(Exception.class, () -> DtoAndFsDelete.main(new String[] { "INS", "1.9.none." + RUN }));
		// INS is refused as a level; the levels main takes in these tests are PAT, STY, SER and
		// OBJ.
		assertTrue(e.getMessage().startsWith("unknown level :INS"), e.getMessage());
		StudyDto sty = new StudyDto();
		sty.setStudyUID("1.9.none." + RUN);
		// The int argument picks the DTO value to match on, and a study with only its UID set has
		// nothing at index 4.
		e = assertThrows(Exception.class, () -> new DtoAndFsDelete(new Lines(), 4).deleteTree(sty));
		assertEquals("Dto value with index :4, is NULL", e.getMessage());
	}

	@Test
	void withConnectValue2TheRowsGoThroughDtoConnectDeleteTree() throws Exception {
		PatientDto pat = StoredTrees.patient("DEL4-" + RUN);
		SeriesDto ser = StoredTrees.series(StoredTrees.study(pat, StoredTrees.unique()), StoredTrees.unique(), dir.toFile());
		// The first entry of the series' location list at index 18, as StoredTrees.series built
		// it.
		FileLocationDto fl = (FileLocationDto) ((ArrayList) ser.getDto(18)).get(0);
		// Index 3 is the URL, and setting this host makes the location local.
		fl.setDtoValueFast(3, host);
		StoredTrees.store(pat);
		files(fl, ser);
		File cfg = file("ds2");
		cfg.mkdirs();
		// A properties file setting ejbConnectValue 2 for entry 1, handed to the child JVM through
		// the DataSourceCfgs property.
		Files.writeString(new File(cfg, "DataSourceCfgs.properties").toPath(), "1.ejbConnectValue=2\n");

		// DataSourceCfgs is read once per JVM, so the run with this setting gets a JVM of its own
		String cp = System.getProperty("java.class.path");
		// When the test classes come from a URLClassLoader, its URLs are added so the child finds
		// the same classes.
		if (getClass().getClassLoader() instanceof URLClassLoader) // a launcher's own class path
			for (URL u : ((URLClassLoader) getClass().getClassLoader()).getURLs())
				cp += File.pathSeparator + Paths.get(u.toURI());
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-DDataSourceCfgs=" + cfg,
				"-cp", cp, DtoAndFsDelete.class.getName(), "PAT", pat.getPk(), "PK")
				.redirectErrorStream(true).start();
		// Reads all output before waitFor, so a child that fills the pipe cannot block, and keeps
		// the output for failure messages.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
		// The patient-level study delete appearing as one SQL statement in the output shows that
		// this path ran.
		assertTrue(out.contains("DELETE FROM Study WHERE patientPk IN (SELECT pk FROM Patient WHERE pk = ?)"), out);
		// Patient, instances, headers and locations of the tree are all gone.
		assertEquals(Arrays.asList(0L, 0L, 0L, 0L), one("SELECT (SELECT COUNT(*) FROM Patient WHERE pk = ?), (SELECT COUNT(*)"
				+ " FROM Instance WHERE seriesPk = ?), (SELECT COUNT(*) FROM DcmHeader WHERE seriesPK = ?), (SELECT COUNT(*)"
				+ " FROM FileLocation WHERE seriesPk = ?)", pat.getPk(), ser.getPk(), ser.getPk(), ser.getPk()));
		assertFalse(fl.toDir().exists());
	}

	@Test
	void aLocationOnAnotherHostIsDeletedThroughTheUtilBeanAndKeepsSingleInstanceFiles() throws Exception {
		PatientDto pat = StoredTrees.patient("DEL5-" + RUN);
		String uid = StoredTrees.unique();
		SeriesDto ser = StoredTrees.series(StoredTrees.study(pat, StoredTrees.unique()), uid, dir.toFile());
		// Replaces the location list StoredTrees.series made, so only the two locations below are
		// stored.
		ser.setDto(18, new ArrayList());
		// Two locations of one series: one on this host, one on host archive2.
		FileLocationDto here = location(ser, "fl", host, "here"), there = location(ser, "fl2", "archive2", "there");
		StoredTrees.store(pat);
		files(here, ser);
		files(there, ser);

		InstanceDto ins = new InstanceDto();
		ins.setSopInstanceUID(uid + ".1");
		// Deleting the instance removes its file from the local location only; the copy at the
		// remote one is kept.
		new DtoAndFsDelete(new Lines(), 6).deleteTree(ins);
		assertFalse(new File(here.toDir(), uid + ".1").exists());
		assertTrue(new File(there.toDir(), uid + ".1").exists());

		SeriesDto byUid = new SeriesDto();
		byUid.setSeriesUID(uid);
		Lines log = new Lines();
		// A series delete removes both directories, the local one directly and the remote one
		// through a connection to archive2, as the log lines show.
		new DtoAndFsDelete(log, 4).deleteTree(byUid);
		assertFalse(here.toDir().exists());
		assertFalse(there.toDir().exists());
		assertTrue(log.text.indexOf("try to connect ejb on host >archive2\n") >= 0, log.text.toString());
		assertTrue(log.text.indexOf("(deleteRemoteDir) url = archive2  dir " + there.toDir().getAbsolutePath()) >= 0);
		assertTrue(log.text.indexOf("delete Dir : " + here.toDir().getAbsolutePath()) >= 0);
	}

	@Test
	void onlyAnEmptySeriesOrStudyIsDeleted() throws Exception {
		PatientDto pat = StoredTrees.patient("DEL6-" + RUN);
		StudyDto full = StoredTrees.study(pat, StoredTrees.unique()), empty = StoredTrees.study(pat, StoredTrees.unique());
		SeriesDto[] ser = { StoredTrees.series(full, StoredTrees.unique(), dir.toFile()), new SeriesDto(), new SeriesDto() };
		// ser[1] is an empty series in the full study, and ser[2] is the only series, also empty,
		// of the other study.
		for (int i = 1; i < 3; i++) {
			ser[i].setSeriesUID(StoredTrees.unique());
			(i == 1 ? full : empty).addOrSetDto(ser[i]);
		}
		StoredTrees.store(pat);

		for (SeriesDto s : new SeriesDto[] { ser[0], ser[1] })
			new DtoAndFsDelete(new Lines(), 4).deleteSeriesIfEmpty(s.getSeriesUID());
		for (StudyDto s : new StudyDto[] { full, empty })
			new DtoAndFsDelete(new Lines(), 2).deleteStudyIfEmpty(s.getStudyUID());

		// ser[2] is gone too, although it was never passed to deleteSeriesIfEmpty, so deleting the
		// empty study took its series with it.
		assertEquals(Arrays.asList(1L, 0L, 0L, 1L, 0L), one("SELECT (SELECT COUNT(*) FROM Series WHERE pk = ?), (SELECT COUNT(*)"
				+ " FROM Series WHERE pk = ?), (SELECT COUNT(*) FROM Series WHERE pk = ?), (SELECT COUNT(*) FROM Study WHERE pk = ?),"
				+ " (SELECT COUNT(*) FROM Study WHERE pk = ?)", ser[0].getPk(), ser[1].getPk(), ser[2].getPk(), full.getPk(), empty.getPk()));
	}

	@Test
	void aDeletedLocationLeavesTheListsOfItsInstances() throws Exception {
		PatientDto pat = StoredTrees.patient("DEL7-" + RUN);
		SeriesDto ser = StoredTrees.series(StoredTrees.study(pat, StoredTrees.unique()), StoredTrees.unique(), dir.toFile());
		FileLocationDto fl2 = location(ser, "fl2", host, "fl2"), fl3 = location(ser, "fl3", host, "fl3");
		// Each instance lists three locations with parallel md5 and transfer syntax entries, fl2
		// in the middle.
		for (Object o : ser.getInstances()) {
			((InstanceDto) o).setDtoValueFast(12, "m1,m2,m3");
			((InstanceDto) o).setFlList("fl,fl2,fl3");
			((InstanceDto) o).setDtoValueFast(27, "t1,t2,t3");
		}
		StoredTrees.store(pat);
		files(fl2, ser);
		// One string per instance, with its lists joined by ; and the instances joined by a space
		// in UID order.
		String lists = "SELECT GROUP_CONCAT(flList, ';', md5List, ';', tsxList ORDER BY sopInstanceUID SEPARATOR ' ')"
				+ " FROM Instance WHERE seriesPk = ?";

		new DtoAndFsDelete(new Lines()).deleteTree(fl2);
		// Removing fl2 drops the middle entry of all three lists of both instances: fl,fl2,fl3
		// becomes fl,fl3 and m1,m2,m3 becomes m1,m3.
		assertEquals("fl,fl3;m1,m3;t1,t3 fl,fl3;m1,m3;t1,t3", one(lists, ser.getPk()).get(0));
		assertEquals(Arrays.asList(0L, 1L), one("SELECT (SELECT COUNT(*) FROM FileLocation WHERE pk = ?),"
				+ " (SELECT COUNT(*) FROM FileLocation WHERE pk = ?)", fl2.getPk(), fl3.getPk()));
		// fl2's row and directory are gone, while fl3's row remains.
		assertFalse(fl2.toDir().exists());

		// an instance list handed over in extObj is taken as it is
		InstanceDto ins = new InstanceDto();
		// Only the pk and the three lists are set, and the lists already lack fl2.
		ins.setPk(((InstanceDto) ser.getInstances().get(0)).getPk());
		ins.setDtoValueFast(12, "m1,m3");
		ins.setDtoValueFast(26, "fl,fl3");
		ins.setDtoValueFast(27, "t1,t3");
		fl3.setExtObj(new ArrayList(Arrays.asList(ins)));
		new DtoAndFsDelete(new Lines()).deleteTree(fl3);
		// From the given fl,fl3 the first instance loses fl3, giving fl;m1;t1, while the second
		// instance, absent from the list, keeps fl3 in its lists.
		assertEquals("fl;m1;t1 fl,fl3;m1,m3;t1,t3", one(lists, ser.getPk()).get(0));
	}
}
