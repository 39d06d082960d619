/*
 * Defines the twelve columns of the Series table with their types and DICOM tags and creates
 * SeriesDto objects for dict 11.
 */
package com.melvitro.dto.series;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.cldto.base.shared.DtoDcmTag;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;

/**
 * Table Series of SeriesDto: field i is column i, read from
 * the DICOM tags it lists.
 */
public class SeriesDtoHandle extends DTOBaseHandle {

	private static final long serialVersionUID = 1L;

	private static final String S = "java.lang.String";
	private static final String I = "java.lang.Integer";
	private static final String D = "java.util.Date";

	public SeriesDtoHandle() {
		// {4, 1} pairs StudyDto's dict number with field 1, studyPk.
		super(1, 11, "SeriesDto", "Series", fields(), new int[][] {{4, 1}});
	}

	private static DTOFieldDef[] fields() {
		// Integer and Date fields carry size 0, strings a positive size; SeriesDto reads 4 as the
		// series UID, 5 as the counter and 6 as modality, so these indices must stay put.
		return new DTOFieldDef[] {
			new DTOFieldDef(0, "pk", S, 40),
			new DTOFieldDef(1, "studyPk", S, 40),
			new DTOFieldDef(2, "seriesNumber", I, 0, new DtoDcmTag(0x00200011)),
			new DTOFieldDef(3, "seriesDateTime", D, 0, new DtoDcmTag(0x00080021), new DtoDcmTag(0x00080031)),
			new DTOFieldDef(4, "seriesUID", S, 64, new DtoDcmTag(0x0020000E)),
			new DTOFieldDef(5, "numberOfSeriesRelatedInstances", I, 0, new DtoDcmTag(0x00201209)),
			new DTOFieldDef(6, "modality", S, 16, new DtoDcmTag(0x00080060)),
			new DTOFieldDef(7, "storeDateTime", D, 0),
			new DTOFieldDef(8, "seriesDescription", S, 64, new DtoDcmTag(0x0008103E)),
			new DTOFieldDef(9, "bodyPartExamined", S, 16, new DtoDcmTag(0x00180015)),
			new DTOFieldDef(10, "laterality", S, 16, new DtoDcmTag(0x00200060)),
			new DTOFieldDef(11, "protocolName", S, 64, new DtoDcmTag(0x00181030))
		};
	}

	public DtoBase createDto() {
		return new SeriesDto();
	}
}
