/*
 * Builds linked DTO trees in memory with addOrSetDto and writes them in one write session, which
 * remove commits. Callers pass fresh unique() values, so runs never meet each other's rows.
 */
package com.melvitro.dto.base.connect;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;
import java.util.Vector;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.PreferedInsertPkValue;
import com.melvitro.dto.filelocation.FileLocationDto;
import com.melvitro.dto.instance.DcmHeaderDto;
import com.melvitro.dto.instance.InstanceDto;
import com.melvitro.dto.patient.PatientDto;
import com.melvitro.dto.patient.PatientDtoHandle;
import com.melvitro.dto.series.SeriesDto;
import com.melvitro.dto.study.StudyDto;

/**
 * Test data for the database tests: a patient, a study, series with one file location "fl" (below
 * mnt, in a directory named as the series UID) and two instances "uid.1", "uid.2" with headers,
 * stored through DtoConnect.insertsOrUpdates as StoreDBManag does.
 */
public class StoredTrees {

	/**
	 * Transfer syntax stored on every instance as field 27; DbCacheTest reads it back.
	 */
	public static final String TSX = "1.2.840.10008.1.2.1";

	public static String unique() {
		// A fixed prefix plus at most nine digits taken from a random UUID.
		return "1.9." + UUID.randomUUID().getMostSignificantBits() % 1000000000L;
	}

	public static PatientDto patient(String patId) {
		PatientDto pat = new PatientDto();
		pat.setPatID(patId);
		// Field 1 is the name that FilterTest matches with wildcards.
		pat.setDtoValueFast(1, "Fam" + patId);
		return pat;
	}

	public static StudyDto study(PatientDto pat, String uid) {
		StudyDto sty = new StudyDto();
		sty.setStudyUID(uid);
		pat.addOrSetDto(sty);
		return sty;
	}

	public static SeriesDto series(StudyDto sty, String uid, File mnt) {
		SeriesDto ser = new SeriesDto();
		ser.setSeriesUID(uid);
		ser.setDtoValueFast(6, "CT");
		// A fixed time with milliseconds, which FilterTest compares exactly.
		ser.setDtoValueFast(7, new Date(1700000000123L));
		sty.addOrSetDto(ser);
		FileLocationDto fl = new FileLocationDto();
		fl.setValues(new Object[] { null, null, "fl", "localhost", mnt.getPath(), uid });
		ser.addOrSetDto(fl);
		for (int i = 1; i <= 2; i++) {
			InstanceDto ins = new InstanceDto();
			ins.setSopInstanceUID(uid + "." + i);
			ins.setDtoValueFast(3, i);
			ins.setDtoValueFast(12, "md5");
			// Links the instance to the file location by its name "fl".
			ins.setFlList("fl");
			ins.setDtoValueFast(27, TSX);
			ser.addOrSetDto(ins);
			DcmHeaderDto h = new DcmHeaderDto();
			// The keys are given as PreferedInsertPkValue objects referring to field 0 of the
			// instance and of the series, since neither has a pk before storing. DtoConnectTest
			// later finds headers by field 2 equal to the series pk.
			h.setDtoValueFast(0, new PreferedInsertPkValue(ins, 0, "h"));
			h.setDtoValueFast(2, new PreferedInsertPkValue(ser, 0, ""));
			h.setDtoValueFast(3, uid + "." + i);
			h.setDtoValueFast(4, new byte[] { 1, 2, (byte) i });
			ins.addOrSetDto(h);
		}
		return ser;
	}

	public static void store(DtoBase... roots) throws Exception {
		DtoConnect c = new DtoConnect();
		try {
			c.create(2);
			// The commit happens on remove in the finally block; DtoConnectTest shows that a
			// session whose insert threw is rolled back there instead.
			c.insertsOrUpdates(new ArrayList(Arrays.asList(roots)), new Vector(Arrays.asList(new PatientDtoHandle())));
		} finally {
			c.remove();
		}
	}
}
