/*
 * Describes the StudyProc table to DTOBaseHandle, with code item fields keyed by studyPk, and
 * creates a fresh StudyProcDto on each createDto call.
 */
package com.melvitro.dto.study;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;

/**
 * Table StudyProc of StudyProcDto: field i is column i, read from
 * the DICOM tags it lists.
 */
public class StudyProcDtoHandle extends DTOBaseHandle {

	private static final long serialVersionUID = 1L;

	public StudyProcDtoHandle() {
		super(1, 9, "StudyProcDto", "StudyProc", codeItemFields("studyPk"), new int[][] {{4, 1}});
	}

	public DtoBase createDto() {
		return new StudyProcDto();
	}
}
