/*
 * Stores one patient with one study and two series under a run-unique suffix, then checks what
 * DtoConnectUtil loads back. The checks cover series looked up from each kind of key, series with
 * their file locations and instances, the reduced variants and the DICOM header DTOs. All tests
 * read the same stored tree, built once before them.
 */
package com.melvitro.connect;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.melvitro.dto.base.connect.StoredTrees;
import com.melvitro.dto.filelocation.FileLocationDto;
import com.melvitro.dto.instance.DcmHeaderDto;
import com.melvitro.dto.instance.InstanceDto;
import com.melvitro.dto.patient.PatientDto;
import com.melvitro.dto.series.SeriesDto;
import com.melvitro.dto.study.StudyDto;

class DtoConnectUtilTest {

	static String u = StoredTrees.unique();
	static SeriesDto s1, s2;
	static DtoConnectUtil cu = new DtoConnectUtil();

	@BeforeAll
	static void store() throws Exception {
		PatientDto pat = StoredTrees.patient("P" + u);
		File mnt = new File("target/none");
		StudyDto sty = StoredTrees.study(pat, u);
		s1 = StoredTrees.series(sty, u + ".1", mnt);
		s2 = StoredTrees.series(sty, u + ".2", mnt);
		StoredTrees.store(pat);
	}

	private static String uids(ArrayList series) {
		// Sorting makes the result independent of row order; a set smaller than the list marks a
		// repeated series with a suffix.
		TreeSet<String> s = new TreeSet<String>();
		for (Object o : series)
			s.add(((SeriesDto) o).getSeriesUID() + ";");
		return String.join("", s) + (s.size() == series.size() ? "" : " duplicates");
	}

	@Test
	void getSeriesesForEachKind() throws Exception {
		ArrayList l = cu.getSeriesesFor(DtoConnectUtil.Patient, 6, "P" + u);
		assertEquals(u + ".1;" + u + ".2;", uids(l));
		SeriesDto ser = (SeriesDto) l.get(0);
		// Looked up from a patient key, both series point to the very same StudyDto, which also
		// carries the patient.
		assertSame(ser.getStudy(), ((SeriesDto) l.get(1)).getStudy());
		assertEquals("P" + u, ser.getStudy().getPatient().getPatID());
		assertEquals(1, ((ArrayList) ser.getDto(18)).size());
		assertEquals(u + ".1;" + u + ".2;", uids(cu.getSeriesesFor(DtoConnectUtil.Study, 2, u)));
		// Looked up by study, the series come without a StudyDto attached.
		assertNull(((SeriesDto) cu.getSeriesesFor(DtoConnectUtil.Study, 2, u).get(0)).getStudy());
		assertEquals(u + ".2;", uids(cu.getSeriesesFor(DtoConnectUtil.Series, 4, u + ".2")));
		FileLocationDto fl = (FileLocationDto) ((ArrayList) s1.getDto(18)).get(0);
		l = cu.getSeriesesFor(DtoConnectUtil.FileLocation, 0, fl.getPk());
		assertEquals(u + ".1;", uids(l));
		assertEquals(u + ".1", ((FileLocationDto) ((ArrayList) ((SeriesDto) l.get(0)).getDto(18)).get(0)).getPath());
		l = cu.getSeriesesFor(DtoConnectUtil.Instance, 6, u + ".2.1");
		assertEquals(u + ".2;", uids(l));
		// Looked up by instance UID, the series is returned without its instances loaded.
		assertTrue(((SeriesDto) l.get(0)).getInstances().isEmpty());
		// An unknown kind is rejected, and the message names it after a >.
		Exception e = assertThrows(Exception.class, () -> cu.getSeriesesFor("EquipmentDto", 6, "x"));
		assertTrue(e.getMessage().contains("unknown >EquipmentDto"));
	}

	@Test
	void getSerFLInstanceAndReduced() throws Exception {
		ArrayList l = cu.getSerFLInstance(null, null);
		// Without filters every stored series comes back, including rows from other runs, so only
		// containment is checked.
		assertTrue(uids(l).contains(u + ".1;" + u + ".2;"));
		l = cu.getSerFLInstance(u + ".1", null);
		assertEquals(u + ".1;", uids(l));
		SeriesDto ser = (SeriesDto) l.get(0);
		assertEquals(2, ser.getInstances().size());
		assertEquals("CT", ser.getModality());
		InstanceDto ins = (InstanceDto) ser.getInstances().get(0);
		assertEquals(ser.getPk(), ins.getSeriesPk());
		assertEquals("md5", ins.getDtoValue(12));
		l = cu.getSerFLInstance(null, u + ".2.2");
		assertEquals(u + ".2;", uids(l));
		assertEquals(u + ".2.2", ((InstanceDto) ((SeriesDto) l.get(0)).getInstances().get(0)).getSopInstanceUID());

		ser = (SeriesDto) cu.getReducedSerFLInstance(u + ".2", null).get(0);
		assertNull(ser.getModality());
		assertNotNull(ser.getStudyPk());
		assertEquals(1, ((ArrayList) ser.getDto(18)).size());
		assertEquals(2, ser.getInstances().size());
		ins = (InstanceDto) ser.getInstances().get(1);
		// The reduced instance fills only fields 0, 1, 6, 12, 26 and 27 of the first 29; every
		// other field must stay null.
		for (int i = 0; i < 29; i++)
			assertEquals(i == 0 || i == 1 || i == 6 || i == 12 || i == 26 || i == 27, ins.getDtoValue(i) != null, "field " + i);
	}

	@Test
	void headers() throws Exception {
		SeriesDto ser = (SeriesDto) cu.getReducedSerInstanceHeaders(u + ".2").get(0);
		assertEquals(2, ser.getInstances().size());
		for (Object o : ser.getInstances()) {
			InstanceDto ins = (InstanceDto) o;
			DcmHeaderDto h = ins.getDcmHeader();
			// Each header's pk is its instance pk with h appended; field 2 holds the series pk and
			// field 3 the SOP UID.
			assertEquals(ins.getPk() + "h", h.getPk());
			assertEquals(ser.getPk(), h.getDtoValue(2));
			assertEquals(ins.getSopInstanceUID(), h.getDtoValue(3));
		}
		DcmHeaderDto h = cu.getDcmHeaderDto(u + ".1.2");
		assertArrayEquals(new byte[] { 1, 2, 2 }, (byte[]) h.getDtoValue(4));
		// An unknown SOP UID throws rather than returning null.
		Exception e = assertThrows(Exception.class, () -> cu.getDcmHeaderDto(u + ".9"));
		assertTrue(e.getMessage().endsWith("not found !!"));
	}
}
