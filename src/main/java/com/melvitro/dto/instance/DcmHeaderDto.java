/*
 * Entity for the stored header of one instance; the setters fill field 1 for the instance and
 * field 2 for the series, matching the handle's links {19, 1} and {11, 2}.
 */
package com.melvitro.dto.instance;

import com.melvitro.dto.base.DtoBase;

/**
 * The stored DICOM header of an instance (dict 5, single child of the instance; its pk is the
 * instance pk plus "h"). Field 2 also refers to the series.
 */
public class DcmHeaderDto extends DtoBase {

	private static final long serialVersionUID = 1L;

	public DcmHeaderDto() {
		super(1, (short) 5, 5, new short[0], new short[0], new short[] {19, 11});
	}

	public void setInstancePK(String instancePK) {
		setDtoValue(1, instancePK);
	}

	public void setSeriesPK(String seriesPK) {
		setDtoValue(2, seriesPK);
	}
}
