/*
 * Describes the ContentTemplateSeq table: four columns, the first two with no DICOM tag and the
 * last two each read from one tag. The link {19, 1} pairs the instance dict with field 1.
 */
package com.melvitro.dto.instance;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.cldto.base.shared.DtoDcmTag;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;

/**
 * Table ContentTemplateSeq of ContentTemplateSeqDto: field i is column i, read from
 * the DICOM tags it lists.
 */
public class ContentTemplateSeqDtoHandle extends DTOBaseHandle {

	private static final long serialVersionUID = 1L;

	private static final String S = "java.lang.String";

	public ContentTemplateSeqDtoHandle() {
		super(1, 48, "ContentTemplateSeqDto", "ContentTemplateSeq", fields(), new int[][] {{19, 1}});
	}

	/**
	 * The indices run 0 to 3 in array order, matching the 4 in ContentTemplateSeqDto's
	 * constructor.
	 */
	private static DTOFieldDef[] fields() {
		return new DTOFieldDef[] {
			new DTOFieldDef(0, "pk", S, 40),
			new DTOFieldDef(1, "instancePk", S, 40),
			new DTOFieldDef(2, "mappingResource", S, 16, new DtoDcmTag(0x00080105)),
			new DTOFieldDef(3, "templateIdentifier", S, 64, new DtoDcmTag(0x0040DB00))
		};
	}

	public DtoBase createDto() {
		return new ContentTemplateSeqDto();
	}
}
