/*
 * Describes the four columns of the PerformedProcedureStepSeq table and builds empty
 * PerformedProcedureStepSeqDto objects through createDto.
 */
package com.melvitro.dto.series;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.cldto.base.shared.DtoDcmTag;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;

/**
 * Table PerformedProcedureStepSeq of PerformedProcedureStepSeqDto: field i is column i, read from
 * the DICOM tags it lists.
 */
public class PerformedProcedureStepSeqDtoHandle extends DTOBaseHandle {

	private static final long serialVersionUID = 1L;

	private static final String S = "java.lang.String";

	public PerformedProcedureStepSeqDtoHandle() {
		// The pair {11, 1} names SeriesDto's dict number and field 1, seriesPk, the column that
		// holds the parent series key.
		super(1, 12, "PerformedProcedureStepSeqDto", "PerformedProcedureStepSeq", fields(), new int[][] {{11, 1}});
	}

	private static DTOFieldDef[] fields() {
		// Only fields 2 and 3 carry DICOM tags, (0008,1150) and (0008,1155); pk and seriesPk have
		// no tag, so they are not read from a data set.
		return new DTOFieldDef[] {
			new DTOFieldDef(0, "pk", S, 40),
			new DTOFieldDef(1, "seriesPk", S, 40),
			new DTOFieldDef(2, "referencedSOPClassUID", S, 64, new DtoDcmTag(0x00081150)),
			new DTOFieldDef(3, "referencedSOPInstanceUID", S, 64, new DtoDcmTag(0x00081155))
		};
	}

	public DtoBase createDto() {
		return new PerformedProcedureStepSeqDto();
	}
}
