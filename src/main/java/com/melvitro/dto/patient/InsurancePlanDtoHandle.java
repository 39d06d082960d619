/*
 * Maps InsurancePlanDto to its table with columns from codeItemFields given "patientDmgPk", and
 * links field 1 to dict 1, the demographics entity.
 */
package com.melvitro.dto.patient;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;

/**
 * Table InsurancePlan of InsurancePlanDto: field i is column i, read from
 * the DICOM tags it lists.
 */
public class InsurancePlanDtoHandle extends DTOBaseHandle {

	private static final long serialVersionUID = 1L;

	public InsurancePlanDtoHandle() {
		super(1, 2, "InsurancePlanDto", "InsurancePlan", codeItemFields("patientDmgPk"), new int[][] {{1, 1}});
	}

	public DtoBase createDto() {
		return new InsurancePlanDto();
	}
}
