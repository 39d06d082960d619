/*
 * Entity for a patient's demographics, attached to the patient dict 0 and parent of two code-item
 * lists: insurance plans under dict 2 and languages under dict 3, matching the constructor's first
 * list.
 */
package com.melvitro.dto.patient;

import com.melvitro.dto.base.DtoBase;

import java.util.ArrayList;

/**
 * Demographics of a patient (dict 1, single child of the patient), read from the top-level dataset.
 */
public class PatientDmgDto extends DtoBase {

	private static final long serialVersionUID = 1L;

	public PatientDmgDto() {
		super(1, (short) 1, 14, new short[] {2, 3}, new short[0], new short[] {0});
	}

	public ArrayList getInsurancePlans() {
		return getDtoList(2);
	}

	public void addInsurancePlan(InsurancePlanDto dto) {
		addOrSetDto(dto);
	}

	public ArrayList getLanguage() {
		return getDtoList(3);
	}

	public void addLanguage(LanguageDto dto) {
		addOrSetDto(dto);
	}
}
