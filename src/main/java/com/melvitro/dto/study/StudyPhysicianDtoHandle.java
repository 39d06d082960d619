/*
 * Lists the twenty-one columns of the StudyPhysician table and creates StudyPhysicianDto objects
 * for dict 8.
 */
package com.melvitro.dto.study;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.cldto.base.shared.DtoDcmTag;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;

import org.dcm4che.dict.Tags;

/**
 * Table StudyPhysician of StudyPhysicianDto: field i is column i, read from
 * the DICOM tags it lists.
 */
public class StudyPhysicianDtoHandle extends DTOBaseHandle {

	private static final long serialVersionUID = 1L;

	private static final String S = "java.lang.String";

	public StudyPhysicianDtoHandle() {
		// {4, 1} ties field 1, studyPk, to StudyDto's dict number 4.
		super(1, 8, "StudyPhysicianDto", "StudyPhysician", fields(), new int[][] {{4, 1}});
	}

	private static DTOFieldDef[] fields() {
		// Fields 0, 1, 2 and 20 carry no tag; every other field maps to exactly one tag.
		return new DTOFieldDef[] {
			new DTOFieldDef(0, "pk", S, 40),
			new DTOFieldDef(1, "studyPk", S, 40),
			new DTOFieldDef(2, "relationType", S, 16),
			new DTOFieldDef(3, "personAddress", S, 256, new DtoDcmTag(0x00401102)),
			new DTOFieldDef(4, "personTelephoneNumbers", S, 64, new DtoDcmTag(0x00401103)),
			new DTOFieldDef(5, "persCodeValue", S, 64, new DtoDcmTag(Tags.CodeValue)),
			new DTOFieldDef(6, "persCodingSchemeDesignator", S, 16, new DtoDcmTag(Tags.CodingSchemeDesignator)),
			new DTOFieldDef(7, "persCodingSchemeVersion", S, 16, new DtoDcmTag(Tags.CodingSchemeVersion)),
			new DTOFieldDef(8, "persCodeMeaning", S, 64, new DtoDcmTag(Tags.CodeMeaning)),
			new DTOFieldDef(9, "institutionName", S, 64, new DtoDcmTag(0x00080080)),
			new DTOFieldDef(10, "institutionAddress", S, 256, new DtoDcmTag(0x00080081)),
			new DTOFieldDef(11, "instCodeValue", S, 64, new DtoDcmTag(Tags.CodeValue)),
			new DTOFieldDef(12, "instCodingSchemeDesignator", S, 16, new DtoDcmTag(Tags.CodingSchemeDesignator)),
			new DTOFieldDef(13, "instCodingSchemeVersion", S, 16, new DtoDcmTag(Tags.CodingSchemeVersion)),
			new DTOFieldDef(14, "instCodeMeaning", S, 64, new DtoDcmTag(Tags.CodeMeaning)),
			new DTOFieldDef(15, "institutionalDepartmentName", S, 64, new DtoDcmTag(0x00081040)),
			new DTOFieldDef(16, "personTelecomInformation", S, 256, new DtoDcmTag(0x00401104)),
			new DTOFieldDef(17, "mappingResource", S, 16, new DtoDcmTag(0x00080105)),
			new DTOFieldDef(18, "contextIdentifier", S, 16, new DtoDcmTag(0x0008010F)),
			new DTOFieldDef(19, "contextUID", S, 64, new DtoDcmTag(0x00080117)),
			new DTOFieldDef(20, "persName", S, 64)
		};
	}

	public DtoBase createDto() {
		return new StudyPhysicianDto();
	}
}
