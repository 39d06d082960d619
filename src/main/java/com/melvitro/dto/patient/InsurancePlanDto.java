/*
 * Entity for one insurance plan code item; its parent is dict 1, the demographics, not the patient
 * itself.
 */
package com.melvitro.dto.patient;

import com.melvitro.dto.base.DtoBase;

/**
 * One item of the Insurance Plan Code Sequence (0010,0050) (dict 2, child of the demographics).
 */
public class InsurancePlanDto extends DtoBase {

	private static final long serialVersionUID = 1L;

	public InsurancePlanDto() {
		super(1, (short) 2, 6, new short[0], new short[0], new short[] {1});
	}
}
