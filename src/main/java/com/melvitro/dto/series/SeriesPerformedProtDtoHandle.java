/*
 * Registers the SeriesPerformedProt table for dict 14 and creates its DTO objects.
 */
package com.melvitro.dto.series;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;

/**
 * Table SeriesPerformedProt of SeriesPerformedProtDto: field i is column i, read from
 * the DICOM tags it lists.
 */
public class SeriesPerformedProtDtoHandle extends DTOBaseHandle {

	private static final long serialVersionUID = 1L;

	public SeriesPerformedProtDtoHandle() {
		// Columns come from codeItemFields keyed by seriesPk, linked through {11, 1} to the
		// series.
		super(1, 14, "SeriesPerformedProtDto", "SeriesPerformedProt", codeItemFields("seriesPk"), new int[][] {{11, 1}});
	}

	public DtoBase createDto() {
		return new SeriesPerformedProtDto();
	}
}
