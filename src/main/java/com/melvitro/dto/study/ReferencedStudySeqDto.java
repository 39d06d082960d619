/*
 * Holds one referenced study item of four fields; {4} is StudyDto's dict number, its parent.
 */
package com.melvitro.dto.study;

import com.melvitro.dto.base.DtoBase;

/**
 * One item of the Referenced Study Sequence (0008,1110) (dict 6, child of the study).
 */
public class ReferencedStudySeqDto extends DtoBase {

	private static final long serialVersionUID = 1L;

	public ReferencedStudySeqDto() {
		super(1, (short) 6, 4, new short[0], new short[0], new short[] {4});
	}
}
