/*
 * Entity for one Referenced Request item under an instance, and parent of the Requested Procedure
 * Code items kept under dict 23, the number both accessors use.
 */
package com.melvitro.dto.instance;

import com.melvitro.dto.base.DtoBase;

import java.util.ArrayList;

/**
 * One item of the Referenced Request Sequence (0040,A370) (dict 26, child of the instance).
 */
public class RefRequestSeqDto extends DtoBase {

	private static final long serialVersionUID = 1L;

	public RefRequestSeqDto() {
		super(1, (short) 26, 8, new short[] {23}, new short[0], new short[] {19});
	}

	public ArrayList getRequestProcCodeSeq() {
		return getDtoList(23);
	}

	public void addRequestProcCodeSeq(RequestProcCodeSeqDto dto) {
		addOrSetDto(dto);
	}
}
