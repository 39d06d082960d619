/*
 * Entity for one procedure code item; its parent is dict 26, a Referenced Request item, not the
 * instance.
 */
package com.melvitro.dto.instance;

import com.melvitro.dto.base.DtoBase;

/**
 * One item of the Requested Procedure Code Sequence (0032,1064) inside a Referenced Request item
 * (dict 23).
 */
public class RequestProcCodeSeqDto extends DtoBase {

	private static final long serialVersionUID = 1L;

	public RequestProcCodeSeqDto() {
		super(1, (short) 23, 6, new short[0], new short[0], new short[] {26});
	}
}
