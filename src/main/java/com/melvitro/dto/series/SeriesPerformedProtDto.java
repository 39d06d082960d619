/*
 * Holds one performed protocol code item of a series; {11} is SeriesDto's dict number and 6
 * matches the other code item DTOs.
 */
package com.melvitro.dto.series;

import com.melvitro.dto.base.DtoBase;

/**
 * One item of the Performed Protocol Code Sequence (0040,0260) (dict 14, child of the series).
 */
public class SeriesPerformedProtDto extends DtoBase {

	private static final long serialVersionUID = 1L;

	public SeriesPerformedProtDto() {
		super(1, (short) 14, 6, new short[0], new short[0], new short[] {11});
	}
}
