/*
 * Describes the DcmHeader table: three untagged reference columns, the SOP instance UID read from
 * (0008,0018), and the header bytes with no tag and length 0. The links pair dict 19 with field 1
 * and dict 11 with field 2, in the same order as the parents DcmHeaderDto declares.
 */
package com.melvitro.dto.instance;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.cldto.base.shared.DtoDcmTag;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;

/**
 * Table DcmHeader of DcmHeaderDto: field i is column i, read from
 * the DICOM tags it lists.
 */
public class DcmHeaderDtoHandle extends DTOBaseHandle {

	private static final long serialVersionUID = 1L;

	private static final String S = "java.lang.String";
	private static final String B = "java.lang.byte[]";

	public DcmHeaderDtoHandle() {
		super(1, 5, "DcmHeaderDto", "DcmHeader", fields(), new int[][] {{19, 1}, {11, 2}});
	}

	private static DTOFieldDef[] fields() {
		return new DTOFieldDef[] {
			new DTOFieldDef(0, "pk", S, 40),
			new DTOFieldDef(1, "instancePK", S, 40),
			new DTOFieldDef(2, "seriesPK", S, 40),
			new DTOFieldDef(3, "sopInstanceUID", S, 64, new DtoDcmTag(0x00080018)),
			new DTOFieldDef(4, "header", B, 0)
		};
	}

	public DtoBase createDto() {
		return new DcmHeaderDto();
	}
}
