/*
 * Empty DTO for one Requested Procedure Code Sequence item; every instance is built with the same
 * constant DtoBase arguments.
 */
package com.melvitro.dto.study;

import com.melvitro.dto.base.DtoBase;

/**
 * One item of the Requested Procedure Code Sequence (0032,1064) (dict 10, child of the study).
 */
public class StudyReqProcDto extends DtoBase {

	private static final long serialVersionUID = 1L;

	public StudyReqProcDto() {
		super(1, (short) 10, 6, new short[0], new short[0], new short[] {4});
	}
}
