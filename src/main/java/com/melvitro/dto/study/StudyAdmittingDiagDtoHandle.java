/*
 * Registers the StudyAdmittingDiag table for dict 7 and creates its DTO objects.
 */
package com.melvitro.dto.study;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;

/**
 * Table StudyAdmittingDiag of StudyAdmittingDiagDto: field i is column i, read from
 * the DICOM tags it lists.
 */
public class StudyAdmittingDiagDtoHandle extends DTOBaseHandle {

	private static final long serialVersionUID = 1L;

	public StudyAdmittingDiagDtoHandle() {
		// Columns come from codeItemFields keyed by studyPk, tied by {4, 1} to the study.
		super(1, 7, "StudyAdmittingDiagDto", "StudyAdmittingDiag", codeItemFields("studyPk"), new int[][] {{4, 1}});
	}

	public DtoBase createDto() {
		return new StudyAdmittingDiagDto();
	}
}
