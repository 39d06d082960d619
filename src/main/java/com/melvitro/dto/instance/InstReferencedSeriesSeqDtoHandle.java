/*
 * Describes the InstReferencedSeriesSeq table: pk, the untagged instance reference in field 1
 * linked to dict 19, the series UID from (0020,000E), and the retrieve AE title from (0008,0054).
 */
package com.melvitro.dto.instance;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.cldto.base.shared.DtoDcmTag;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;

/**
 * Table InstReferencedSeriesSeq of InstReferencedSeriesSeqDto: field i is column i, read from
 * the DICOM tags it lists.
 */
public class InstReferencedSeriesSeqDtoHandle extends DTOBaseHandle {

	private static final long serialVersionUID = 1L;

	private static final String S = "java.lang.String";

	public InstReferencedSeriesSeqDtoHandle() {
		super(1, 21, "InstReferencedSeriesSeqDto", "InstReferencedSeriesSeq", fields(), new int[][] {{19, 1}});
	}

	/**
	 * The indices stay 0 to 3 in array order, matching the 4 that InstReferencedSeriesSeqDto
	 * passes to its superclass.
	 */
	private static DTOFieldDef[] fields() {
		return new DTOFieldDef[] {
			new DTOFieldDef(0, "pk", S, 40),
			new DTOFieldDef(1, "instancePk", S, 40),
			new DTOFieldDef(2, "seriesUID", S, 64, new DtoDcmTag(0x0020000E)),
			new DTOFieldDef(3, "retrieveAETitle", S, 64, new DtoDcmTag(0x00080054))
		};
	}

	public DtoBase createDto() {
		return new InstReferencedSeriesSeqDto();
	}
}
