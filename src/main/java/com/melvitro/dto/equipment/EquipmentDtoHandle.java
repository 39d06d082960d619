/*
 * Describes the Equipment table of group 1, dict 17: ten string columns, pk and series key first,
 * then eight tied to the DICOM tags they list. The FK entry {11, 1} marks field 1 as the key of
 * the parent with dict 11; Filter.relation joins on that field and DtoHolder treats it as a key
 * when merging. createDto gives an empty EquipmentDto.
 */
package com.melvitro.dto.equipment;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.cldto.base.shared.DtoDcmTag;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;

/**
 * Table Equipment of EquipmentDto: field i is column i, read from
 * the DICOM tags it lists.
 */
public class EquipmentDtoHandle extends DTOBaseHandle {

	private static final long serialVersionUID = 1L;

	private static final String S = "java.lang.String";

	public EquipmentDtoHandle() {
		super(1, 17, "EquipmentDto", "Equipment", fields(), new int[][] {{11, 1}});
	}

	private static DTOFieldDef[] fields() {
		return new DTOFieldDef[] {
			new DTOFieldDef(0, "pk", S, 40),
			new DTOFieldDef(1, "seriesPk", S, 40),
			new DTOFieldDef(2, "manufacturer", S, 64, new DtoDcmTag(0x00080070)),
			new DTOFieldDef(3, "institutionName", S, 64, new DtoDcmTag(0x00080080)),
			new DTOFieldDef(4, "institutionAddress", S, 256, new DtoDcmTag(0x00080081)),
			new DTOFieldDef(5, "stationName", S, 64, new DtoDcmTag(0x00081010)),
			new DTOFieldDef(6, "institutionalDepartmentName", S, 64, new DtoDcmTag(0x00081040)),
			new DTOFieldDef(7, "manufacturerModelName", S, 64, new DtoDcmTag(0x00081090)),
			new DTOFieldDef(8, "deviceSerialNumber", S, 64, new DtoDcmTag(0x00181000)),
			new DTOFieldDef(9, "softwareVersions", S, 64, new DtoDcmTag(0x00181020))
		};
	}

	public DtoBase createDto() {
		return new EquipmentDto();
	}
}
