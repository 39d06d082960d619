/*
 * Holds one request attribute item of a series, with its scheduled protocol codes as a list child
 * under dict 13, RequestAttributeSpsDto; {11} names the series as parent.
 */
package com.melvitro.dto.series;

import com.melvitro.dto.base.DtoBase;

import java.util.ArrayList;

/**
 * One item of the Request Attributes Sequence (0040,0275) (dict 15, child of the series).
 */
public class SeriesRequestAttributeDto extends DtoBase {

	private static final long serialVersionUID = 1L;

	public SeriesRequestAttributeDto() {
		super(1, (short) 15, 7, new short[] {13}, new short[0], new short[] {11});
	}

	public ArrayList getRequestAttributeSps() {
		return getDtoList(13);
	}

	public void addRequestAttributeSp(RequestAttributeSpsDto dto) {
		addOrSetDto(dto);
	}
}
