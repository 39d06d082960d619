/*
 * End-to-end test of ArchiveExample. It writes three DICOM files into a temp dir, points the
 * archive config and location dirs there and runs main. It then checks what main printed and what
 * remains on disk and in a MariaDB database on localhost. The files make two studies of one
 * patient, and main is expected to store them, list the studies, write one instance out and delete
 * the first study.
 */
package branevel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvitro.testutil.DicomFiles;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import org.dcm4che.data.Dataset;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveExampleTest {

	@TempDir
	Path dir;

	/** Makes the ids of this run distinct from those of earlier runs on the same database. */
	private static final String RUN = Long.toString(System.currentTimeMillis(), 36);

	/** Instance n of patient pid in study uid.1 + suffix, series uid.2 + suffix. */
	private File file(String pid, String suffix, int n, String modality) throws Exception {
		// The suffix is appended to all three ids, and then .n to the SOP UID. For example, suffix
		// ".7" with n 1 gives series uid.2.7 and SOP uid.3.7.1, written to ".71.dcm".
		Dataset ds = DicomFiles.dataset(pid, 4, 4, 8);
		for (int tag : new int[] { 0x0020000D, 0x0020000E, 0x00080018 })
			ds.putXX(tag, ds.getString(tag, 0) + suffix);
		ds.putXX(0x00080018, ds.getString(0x00080018, 0) + "." + n);
		ds.putXX(0x00080060, modality);
		return DicomFiles.write(new File(dir.toFile(), suffix + n + ".dcm"), ds, DicomFiles.EXPLICIT_LE);
	}

	private static List<Object> row(String sql, Object... params) throws Exception {
		// Opens a new connection per call and returns the columns of the first row only;
		// parameters are bound starting at 1.
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/archive", "root", "");
				PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				List<Object> r = new ArrayList<Object>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					r.add(rs.getObject(i));
				return r;
			}
		}
	}

	@Test
	void storesQueriesWritesOutAndDeletesTheFirstStudy() throws Exception {
		String pid = "AEX-" + RUN, uid = "2.25." + Math.abs(pid.hashCode());
		// Two files share study uid.1 (OT); the third, with suffix .7, forms study uid.1.7 (CT).
		File[] files = { file(pid, "", 1, "OT"), file(pid, "", 2, "OT"), file(pid, ".7", 1, "CT") };
		File loc = new File(dir.toFile(), "loc");
		String[] keys = { "archive.cfg.dir", "archive.location.dir" }, old = new String[2];
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			// The previous values are kept so that finally can restore them, clearing properties
			// that were unset before.
			old[0] = System.setProperty(keys[0], dir.toString());
			old[1] = System.setProperty(keys[1], loc.getPath());
			System.setOut(new PrintStream(printed, true));
			ArchiveExample.main(new String[] { files[0].getPath(), files[1].getPath(), files[2].getPath() });
		} finally {
			System.setOut(stdout);
			for (int i = 0; i < 2; i++)
				if (old[i] == null)
					System.clearProperty(keys[i]);
				else
					System.setProperty(keys[i], old[i]);
		}

		// the example's own lines, without what the layer prints
		String[] lines = Arrays.stream(printed.toString().split("\n"))
				.filter(l -> l.matches("(stored patient|study|wrote|deleted study) .*")).toArray(String[]::new);
		// Failure messages carry the whole output, including the layer's lines that the filter
		// dropped.
		assertEquals(5, lines.length, printed.toString());
		assertEquals("stored patient " + pid + " Doe^John: 3 files", lines[0]);
		List<String> studies = new ArrayList<String>(Arrays.asList(lines[1], lines[2]));
		// The two study lines come in no fixed order; sorting puts uid.1 first because a space
		// sorts before a dot.
		studies.sort(null);
		assertEquals(Arrays.asList("study " + uid + ".1 date 20240102 accession ACC-" + pid + " modalities OT series 1 instances 2",
				"study " + uid + ".1.7 date 20240102 accession ACC-" + pid + " modalities CT series 1 instances 1"), studies);
		// written in the syntax it is stored in: the same size as the file given
		assertTrue(lines[3].startsWith("wrote " + uid + ".3.1 to ") && lines[3].endsWith(": " + files[0].length() + " bytes"), lines[3]);
		assertEquals("deleted study " + uid + ".1", lines[4]);

		// the first study's rows and directory are gone, the other study's stay with their counters
		assertEquals(Arrays.asList(0L, 0L, 0L), row("SELECT (SELECT COUNT(*) FROM Study WHERE studyUID = ?),"
				+ " (SELECT COUNT(*) FROM Instance WHERE sopInstanceUID LIKE ?), (SELECT COUNT(*) FROM FileLocation"
				+ " WHERE path LIKE ?)", uid + ".1", uid + ".3._", uid + ".1/%"));
		// In the earlier query, the pattern uid.3._ (one character after the dot) matches uid.3.1
		// and uid.3.2 but not the kept uid.3.7.1. In this row the stored counters compare as
		// Integer and the COUNT as Long.
		assertEquals(Arrays.asList(1, 1, 1, 1L), row("SELECT p.numberOfRelatedStudies, p.numberOfPatientRelatedInstances,"
				+ " s.numberOfStudyRelatedInstances, (SELECT COUNT(*) FROM FileLocation f JOIN Series e ON f.seriesPk = e.pk"
				+ " WHERE e.studyPk = s.pk) FROM Patient p JOIN Study s ON s.patientPk = p.pk WHERE p.patID = ?", pid));
		// Only the kept study's directory is left under the location dir.
		assertArrayEquals(new String[] { uid + ".1.7" }, loc.list());
		File kept = new File(loc, uid + ".1.7/" + uid + ".2.7/" + uid + ".3.7.1");
		byte[] bytes = Files.readAllBytes(files[2].toPath());
		assertArrayEquals(bytes, Files.readAllBytes(kept.toPath()));
		// Expects md5List to be the lowercase hex MD5 of the original bytes, alongside FL1 and the
		// explicit little-endian transfer syntax.
		assertEquals(Arrays.asList(HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes)), "FL1",
				DicomFiles.EXPLICIT_LE), row("SELECT md5List, flList, tsxList FROM Instance WHERE sopInstanceUID = ?", uid + ".3.7.1"));
	}
}
