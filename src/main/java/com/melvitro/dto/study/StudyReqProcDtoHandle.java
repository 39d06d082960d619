/*
 * Describes the StudyReqProc table to DTOBaseHandle, with code item fields keyed by studyPk, and
 * creates a fresh StudyReqProcDto on each createDto call.
 */
package com.melvitro.dto.study;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;

/**
 * Table StudyReqProc of StudyReqProcDto: field i is column i, read from
 * the DICOM tags it lists.
 */
public class StudyReqProcDtoHandle extends DTOBaseHandle {

	private static final long serialVersionUID = 1L;

	public StudyReqProcDtoHandle() {
		super(1, 10, "StudyReqProcDto", "StudyReqProc", codeItemFields("studyPk"), new int[][] {{4, 1}});
	}

	public DtoBase createDto() {
		return new StudyReqProcDto();
	}
}
