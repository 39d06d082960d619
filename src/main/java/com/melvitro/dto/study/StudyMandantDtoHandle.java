/*
 * Describes the three columns of the StudyMandant table and creates StudyMandantDto objects for
 * dict 43.
 */
package com.melvitro.dto.study;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;

/**
 * Table StudyMandant of StudyMandantDto: field i is column i, read from
 * the DICOM tags it lists.
 */
public class StudyMandantDtoHandle extends DTOBaseHandle {

	private static final long serialVersionUID = 1L;

	private static final String S = "java.lang.String";

	public StudyMandantDtoHandle() {
		// {4, 1} ties field 1, studyPk, to the study.
		super(1, 43, "StudyMandantDto", "StudyMandant", fields(), new int[][] {{4, 1}});
	}

	private static DTOFieldDef[] fields() {
		// No column carries a DICOM tag, so none is read from a data set; mandant is a string of
		// size 64.
		return new DTOFieldDef[] {
			new DTOFieldDef(0, "pk", S, 40),
			new DTOFieldDef(1, "studyPk", S, 40),
			new DTOFieldDef(2, "mandant", S, 64)
		};
	}

	public DtoBase createDto() {
		return new StudyMandantDto();
	}
}
