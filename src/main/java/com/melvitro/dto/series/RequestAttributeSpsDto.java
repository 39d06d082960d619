/*
 * Holds one scheduled protocol code item; its parent array {15} is the dict number of
 * SeriesRequestAttributeDto, which lists it under 13.
 */
package com.melvitro.dto.series;

import com.melvitro.dto.base.DtoBase;

/**
 * One item of the Scheduled Protocol Code Sequence (0040,0008) inside a Request Attributes item
 * (dict 13, child of SeriesRequestAttributeDto).
 */
public class RequestAttributeSpsDto extends DtoBase {

	private static final long serialVersionUID = 1L;

	public RequestAttributeSpsDto() {
		super(1, (short) 13, 6, new short[0], new short[0], new short[] {15});
	}
}
