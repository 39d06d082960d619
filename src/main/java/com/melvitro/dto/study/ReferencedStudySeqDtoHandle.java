/*
 * Describes the four columns of the ReferencedStudySeq table and creates its DTO objects for dict
 * 6.
 */
package com.melvitro.dto.study;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.cldto.base.shared.DtoDcmTag;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;

/**
 * Table ReferencedStudySeq of ReferencedStudySeqDto: field i is column i, read from
 * the DICOM tags it lists.
 */
public class ReferencedStudySeqDtoHandle extends DTOBaseHandle {

	private static final long serialVersionUID = 1L;

	private static final String S = "java.lang.String";

	public ReferencedStudySeqDtoHandle() {
		// {4, 1} ties field 1, studyPk, to StudyDto's dict number 4.
		super(1, 6, "ReferencedStudySeqDto", "ReferencedStudySeq", fields(), new int[][] {{4, 1}});
	}

	private static DTOFieldDef[] fields() {
		// Same tag pair as PerformedProcedureStepSeq, (0008,1150) and (0008,1155); only the parent
		// key column differs.
		return new DTOFieldDef[] {
			new DTOFieldDef(0, "pk", S, 40),
			new DTOFieldDef(1, "studyPk", S, 40),
			new DTOFieldDef(2, "referencedSOPClassUID", S, 64, new DtoDcmTag(0x00081150)),
			new DTOFieldDef(3, "referencedSOPInstanceUID", S, 64, new DtoDcmTag(0x00081155))
		};
	}

	public DtoBase createDto() {
		return new ReferencedStudySeqDto();
	}
}
