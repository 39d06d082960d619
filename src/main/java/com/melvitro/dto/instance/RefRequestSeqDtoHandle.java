/*
 * Describes the RefRequestSeq table: pk, the untagged instance reference in field 1 linked to dict
 * 19, then six string columns read from the study UID, accession number, requested procedure ID
 * and description, and placer and filler order number tags.
 */
package com.melvitro.dto.instance;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.cldto.base.shared.DtoDcmTag;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;

/**
 * Table RefRequestSeq of RefRequestSeqDto: field i is column i, read from
 * the DICOM tags it lists.
 */
public class RefRequestSeqDtoHandle extends DTOBaseHandle {

	private static final long serialVersionUID = 1L;

	private static final String S = "java.lang.String";

	public RefRequestSeqDtoHandle() {
		super(1, 26, "RefRequestSeqDto", "RefRequestSeq", fields(), new int[][] {{19, 1}});
	}

	/**
	 * Every tagged column uses length 64, while the two untagged reference columns use 40, like
	 * every pk in these tables.
	 */
	private static DTOFieldDef[] fields() {
		return new DTOFieldDef[] {
			new DTOFieldDef(0, "pk", S, 40),
			new DTOFieldDef(1, "instancePk", S, 40),
			new DTOFieldDef(2, "studyUID", S, 64, new DtoDcmTag(0x0020000D)),
			new DTOFieldDef(3, "accessionNumber", S, 64, new DtoDcmTag(0x00080050)),
			new DTOFieldDef(4, "requestedProcedureID", S, 64, new DtoDcmTag(0x00401001)),
			new DTOFieldDef(5, "requestedProcedureDescription", S, 64, new DtoDcmTag(0x00321060)),
			new DTOFieldDef(6, "placerOrderNumber", S, 64, new DtoDcmTag(0x00402016)),
			new DTOFieldDef(7, "fillerOrderNumber", S, 64, new DtoDcmTag(0x00402017))
		};
	}

	public DtoBase createDto() {
		return new RefRequestSeqDto();
	}
}
