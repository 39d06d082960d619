/*
 * Checks that DtoConvert fills the patient, study, series and instance DTOs from one generated
 * dataset. For each level the test takes the creator the archive factory returns for a dictionary
 * number, then hands DtoConvert a fresh DTO and that creator's handle.
 */
package com.melvitro.reader.dicom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.dcm4che.data.Dataset;
import org.junit.jupiter.api.Test;

import com.melvitro.dto.base.creator.BaseDtoCreator;
import com.melvitro.dto.creator.DtoCreatorFacArchive;
import com.melvitro.dto.instance.InstanceDto;
import com.melvitro.dto.patient.PatientDto;
import com.melvitro.dto.series.SeriesDto;
import com.melvitro.dto.study.StudyDto;
import com.melvitro.testutil.DicomFiles;

class DtoConvertTest {

	private final DtoCreatorFacArchive fac = new DtoCreatorFacArchive();

	/**
	 * The dictionary number picks the creator, so it also picks the class of the returned DTO: the
	 * casts below show 0 gives a patient, 4 a study, 11 a series and 19 an instance.
	 */
	private Object convert(Dataset ds, int dict) throws Exception {
		BaseDtoCreator c = fac.getDtoCreator(dict);
		return new DtoConvert().convertFromDataset(ds, c.setNewDto(), c.getDtoHandle());
	}

	@Test
	void fillsEachLevelFromItsTags() throws Exception {
		// The default name Doe^John is split at the caret, so the family name is Doe and the given
		// name is John.
		Dataset ds = DicomFiles.dataset("C1", 2, 2, 8);
		PatientDto pat = (PatientDto) convert(ds, 0);
		assertEquals("C1", pat.getPatID());
		assertEquals("Doe", pat.getFamilyName());
		assertEquals("John", pat.getGivenName());
		StudyDto sty = (StudyDto) convert(ds, 4);
		// The UIDs come from the hash of the patient id, so the test compares them with the
		// dataset instead of with literals.
		assertEquals(ds.getString(0x0020000D, 0), sty.getStudyUID());
		// date and time tags make one value
		assertEquals("20240102 101530", new SimpleDateFormat("yyyyMMdd HHmmss").format((Date) sty.getDtoValue(4)));
		assertEquals(ds.getString(0x0020000E, 0), ((SeriesDto) convert(ds, 11)).getSeriesUID());
		assertEquals(ds.getString(0x00080018, 0), ((InstanceDto) convert(ds, 19)).getSopInstanceUID());
	}
}
