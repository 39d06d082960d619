/*
 * Registers the RequestAttributeSps table for dict 13 and creates its DTO objects.
 */
package com.melvitro.dto.series;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;

/**
 * Table RequestAttributeSps of RequestAttributeSpsDto: field i is column i, read from
 * the DICOM tags it lists.
 */
public class RequestAttributeSpsDtoHandle extends DTOBaseHandle {

	private static final long serialVersionUID = 1L;

	public RequestAttributeSpsDtoHandle() {
		// The columns come from the shared codeItemFields, keyed by seriesRequestAttributePk; {15,
		// 1} ties them to parent dict 15.
		super(1, 13, "RequestAttributeSpsDto", "RequestAttributeSps", codeItemFields("seriesRequestAttributePk"), new int[][] {{15, 1}});
	}

	public DtoBase createDto() {
		return new RequestAttributeSpsDto();
	}
}
