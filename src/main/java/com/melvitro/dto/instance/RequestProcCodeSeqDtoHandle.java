package com.melvitro.dto.instance;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.cldto.base.shared.DtoDcmTag;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;

/**
 * Table RequestProcCodeSeq of RequestProcCodeSeqDto: field i is column i, read from
 * the DICOM tags it lists.
 */
public class RequestProcCodeSeqDtoHandle extends DTOBaseHandle {

	private static final long serialVersionUID = 1L;

	private static final String S = "java.lang.String";

	public RequestProcCodeSeqDtoHandle() {
		super(1, 23, "RequestProcCodeSeqDto", "RequestProcCodeSeq", fields(), new int[][] {{26, 1}});
	}

	private static DTOFieldDef[] fields() {
		return new DTOFieldDef[] {
			new DTOFieldDef(0, "pk", S, 40),
			new DTOFieldDef(1, "refRequestSeqPk", S, 40),
			new DTOFieldDef(2, "codeValue", S, 64, new DtoDcmTag(0x00080100)),
			new DTOFieldDef(3, "codingSchemeDesignator", S, 16, new DtoDcmTag(0x00080102)),
			new DTOFieldDef(4, "codingSchemeVersion", S, 16, new DtoDcmTag(0x00080103)),
			new DTOFieldDef(5, "codeMeaning", S, 64, new DtoDcmTag(0x00080104))
		};
	}

	public DtoBase createDto() {
		return new RequestProcCodeSeqDto();
	}
}
