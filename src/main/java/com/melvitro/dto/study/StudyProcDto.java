/*
 * Empty DTO for one Procedure Code Sequence item; every instance is built with the same constant
 * DtoBase arguments.
 */
package com.melvitro.dto.study;

import com.melvitro.dto.base.DtoBase;

/**
 * One item of the Procedure Code Sequence (0008,1032) (dict 9, child of the study).
 */
public class StudyProcDto extends DtoBase {

	private static final long serialVersionUID = 1L;

	public StudyProcDto() {
		super(1, (short) 9, 6, new short[0], new short[0], new short[] {4});
	}
}
