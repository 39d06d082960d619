/*
 * Entity for one language code item; like InsurancePlanDto it has parent dict 1, the demographics,
 * rather than the patient.
 */
package com.melvitro.dto.patient;

import com.melvitro.dto.base.DtoBase;

/**
 * One item of the Patient's Primary Language Code Sequence (0010,0101) (dict 3, child of the
 * demographics).
 */
public class LanguageDto extends DtoBase {

	private static final long serialVersionUID = 1L;

	public LanguageDto() {
		super(1, (short) 3, 6, new short[0], new short[0], new short[] {1});
	}
}
