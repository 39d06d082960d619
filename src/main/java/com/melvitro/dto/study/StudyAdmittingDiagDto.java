/*
 * Holds one admitting diagnosis code item of a study; {4} is StudyDto's dict number and 6 matches
 * the other code item DTOs.
 */
package com.melvitro.dto.study;

import com.melvitro.dto.base.DtoBase;

/**
 * One item of the Admitting Diagnoses Code Sequence (0008,1084) (dict 7, child of the study).
 */
public class StudyAdmittingDiagDto extends DtoBase {

	private static final long serialVersionUID = 1L;

	public StudyAdmittingDiagDto() {
		super(1, (short) 7, 6, new short[0], new short[0], new short[] {4});
	}
}
