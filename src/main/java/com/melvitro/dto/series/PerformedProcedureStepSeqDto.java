/*
 * Holds one referenced procedure step item of four fields; the {11} passed to the base constructor
 * is SeriesDto's dict number, its parent.
 */
package com.melvitro.dto.series;

import com.melvitro.dto.base.DtoBase;

/**
 * One item of the Referenced Performed Procedure Step Sequence (0008,1111) (dict 12, child of the
 * series).
 */
public class PerformedProcedureStepSeqDto extends DtoBase {

	private static final long serialVersionUID = 1L;

	public PerformedProcedureStepSeqDto() {
		super(1, (short) 12, 4, new short[0], new short[0], new short[] {11});
	}
}
