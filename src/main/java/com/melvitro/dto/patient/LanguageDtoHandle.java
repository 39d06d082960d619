/*
 * Maps LanguageDto to its table through codeItemFields given "patientDmgPk", with the same column
 * layout and link {1, 1} as InsurancePlanDtoHandle.
 */
package com.melvitro.dto.patient;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;

/**
 * Table Language of LanguageDto: field i is column i, read from
 * the DICOM tags it lists.
 */
public class LanguageDtoHandle extends DTOBaseHandle {

	private static final long serialVersionUID = 1L;

	public LanguageDtoHandle() {
		super(1, 3, "LanguageDto", "Language", codeItemFields("patientDmgPk"), new int[][] {{1, 1}});
	}

	public DtoBase createDto() {
		return new LanguageDto();
	}
}
