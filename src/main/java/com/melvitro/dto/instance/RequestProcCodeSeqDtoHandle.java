/*
 * Maps RequestProcCodeSeqDto to its table with columns from codeItemFields given
 * "refRequestSeqPk", and links field 1 to dict 26 so rows belong to a Referenced Request item.
 */
package com.melvitro.dto.instance;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;

/**
 * Table RequestProcCodeSeq of RequestProcCodeSeqDto: field i is column i, read from
 * the DICOM tags it lists.
 */
public class RequestProcCodeSeqDtoHandle extends DTOBaseHandle {

	private static final long serialVersionUID = 1L;

	public RequestProcCodeSeqDtoHandle() {
		super(1, 23, "RequestProcCodeSeqDto", "RequestProcCodeSeq", codeItemFields("refRequestSeqPk"), new int[][] {{26, 1}});
	}

	public DtoBase createDto() {
		return new RequestProcCodeSeqDto();
	}
}
