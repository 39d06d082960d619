/*
 * Lists the twenty columns of the SeriesPhysician table and creates SeriesPhysicianDto objects for
 * dict 16.
 */
package com.melvitro.dto.series;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.cldto.base.shared.DtoDcmTag;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;

import org.dcm4che.dict.Tags;

/**
 * Table SeriesPhysician of SeriesPhysicianDto: field i is column i, read from
 * the DICOM tags it lists.
 */
public class SeriesPhysicianDtoHandle extends DTOBaseHandle {

	private static final long serialVersionUID = 1L;

	private static final String S = "java.lang.String";

	public SeriesPhysicianDtoHandle() {
		// {11, 1} links field 1, seriesPk, to SeriesDto's dict number 11.
		super(1, 16, "SeriesPhysicianDto", "SeriesPhysician", fields(), new int[][] {{11, 1}});
	}

	private static DTOFieldDef[] fields() {
		// Fields 0, 1, 2 and 19 carry no tag; the rest map one tag each, and string sizes range
		// from 16 to 256.
		return new DTOFieldDef[] {
			new DTOFieldDef(0, "pk", S, 40),
			new DTOFieldDef(1, "seriesPk", S, 40),
			new DTOFieldDef(2, "relationType", S, 16),
			new DTOFieldDef(3, "personAddress", S, 256, new DtoDcmTag(0x00401102)),
			new DTOFieldDef(4, "persCodeValue", S, 64, new DtoDcmTag(Tags.CodeValue)),
			new DTOFieldDef(5, "persCodingSchemeDesignator", S, 16, new DtoDcmTag(Tags.CodingSchemeDesignator)),
			new DTOFieldDef(6, "persCodingSchemeVersion", S, 16, new DtoDcmTag(Tags.CodingSchemeVersion)),
			new DTOFieldDef(7, "persCodeMeaning", S, 64, new DtoDcmTag(Tags.CodeMeaning)),
			new DTOFieldDef(8, "institutionName", S, 64, new DtoDcmTag(0x00080080)),
			new DTOFieldDef(9, "institutionAddress", S, 256, new DtoDcmTag(0x00080081)),
			new DTOFieldDef(10, "instCodeValue", S, 64, new DtoDcmTag(Tags.CodeValue)),
			new DTOFieldDef(11, "instCodingSchemeDesignator", S, 16, new DtoDcmTag(Tags.CodingSchemeDesignator)),
			new DTOFieldDef(12, "instCodingSchemeVersion", S, 16, new DtoDcmTag(Tags.CodingSchemeVersion)),
			new DTOFieldDef(13, "instCodeMeaning", S, 64, new DtoDcmTag(Tags.CodeMeaning)),
			new DTOFieldDef(14, "personTelephoneNumbers", S, 64, new DtoDcmTag(0x00401103)),
			new DTOFieldDef(15, "institutionalDepartmentName", S, 64, new DtoDcmTag(0x00081040)),
			new DTOFieldDef(16, "personTelecomInformation", S, 256, new DtoDcmTag(0x00401104)),
			new DTOFieldDef(17, "mappingResource", S, 16, new DtoDcmTag(0x00080105)),
			new DTOFieldDef(18, "contextIdentifier", S, 16, new DtoDcmTag(0x0008010F)),
			new DTOFieldDef(19, "persName", S, 64)
		};
	}

	public DtoBase createDto() {
		return new SeriesPhysicianDto();
	}
}
