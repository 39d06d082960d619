/*
 * Describes the seven columns of the SeriesRequestAttribute table and creates its DTO objects for
 * dict 15.
 */
package com.melvitro.dto.series;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.cldto.base.shared.DtoDcmTag;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;

/**
 * Table SeriesRequestAttribute of SeriesRequestAttributeDto: field i is column i, read from
 * the DICOM tags it lists.
 */
public class SeriesRequestAttributeDtoHandle extends DTOBaseHandle {

	private static final long serialVersionUID = 1L;

	private static final String S = "java.lang.String";

	public SeriesRequestAttributeDtoHandle() {
		// {11, 1} ties field 1, seriesPk, to SeriesDto's dict number.
		super(1, 15, "SeriesRequestAttributeDto", "SeriesRequestAttribute", fields(), new int[][] {{11, 1}});
	}

	private static DTOFieldDef[] fields() {
		// All seven are strings; 0 and 1 have no tag, 2 to 6 each read one tag, and every text
		// column is sized 64.
		return new DTOFieldDef[] {
			new DTOFieldDef(0, "pk", S, 40),
			new DTOFieldDef(1, "seriesPk", S, 40),
			new DTOFieldDef(2, "requestedProcedureID", S, 64, new DtoDcmTag(0x00401001)),
			new DTOFieldDef(3, "scheduledProcedureStepID", S, 64, new DtoDcmTag(0x00400009)),
			new DTOFieldDef(4, "scheduledProcedureStepDescription", S, 64, new DtoDcmTag(0x00400007)),
			new DTOFieldDef(5, "requestedProcedureDescription", S, 64, new DtoDcmTag(0x00321060)),
			new DTOFieldDef(6, "accessionNumber", S, 64, new DtoDcmTag(0x00080050))
		};
	}

	public DtoBase createDto() {
		return new SeriesRequestAttributeDto();
	}
}
