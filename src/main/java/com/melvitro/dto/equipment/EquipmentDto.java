/*
 * Creates an empty DTO for group 1, dict 17 with 10 values, the count of EquipmentDtoHandle's
 * fields.
 */
package com.melvitro.dto.equipment;

import com.melvitro.dto.base.DtoBase;

/**
 * The General Equipment module of a series (dict 17, single child of the series).
 */
public class EquipmentDto extends DtoBase {

	private static final long serialVersionUID = 1L;

	public EquipmentDto() {
		super(1, (short) 17, 10, new short[0], new short[0], new short[] {11});
	}
}
