/*
 * Describes the PatientDmg table: pk, the untagged patient reference in field 1, and twelve
 * demographic columns, each read from one tag in group 0010.
 */
package com.melvitro.dto.patient;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.cldto.base.shared.DtoDcmTag;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;

/**
 * Table PatientDmg of PatientDmgDto: field i is column i, read from
 * the DICOM tags it lists.
 */
public class PatientDmgDtoHandle extends DTOBaseHandle {

	private static final long serialVersionUID = 1L;

	private static final String S = "java.lang.String";
	private static final String I = "java.lang.Integer";

	public PatientDmgDtoHandle() {
		// The link {0, 1} ties field 1 to dict 0, the patient, which is also PatientDmgDto's
		// declared parent.
		super(1, 1, "PatientDmgDto", "PatientDmg", fields(), new int[][] {{0, 1}});
	}

	/**
	 * Age, size and weight are stored as strings of length 16 rather than as numbers; only
	 * pregnancyStatus, field 13, is an Integer with length 0. The 14 entries match the 14 that
	 * PatientDmgDto passes to its superclass, with indices in array order.
	 */
	private static DTOFieldDef[] fields() {
		return new DTOFieldDef[] {
			new DTOFieldDef(0, "pk", S, 40),
			new DTOFieldDef(1, "patientPk", S, 40),
			new DTOFieldDef(2, "patientAge", S, 16, new DtoDcmTag(0x00101010)),
			new DTOFieldDef(3, "patientSize", S, 16, new DtoDcmTag(0x00101020)),
			new DTOFieldDef(4, "patientWeight", S, 16, new DtoDcmTag(0x00101030)),
			new DTOFieldDef(5, "patientAddress", S, 64, new DtoDcmTag(0x00101040)),
			new DTOFieldDef(6, "patientMotherBirthName", S, 64, new DtoDcmTag(0x00101060)),
			new DTOFieldDef(7, "militaryRank", S, 64, new DtoDcmTag(0x00101080)),
			new DTOFieldDef(8, "medicalAlerts", S, 64, new DtoDcmTag(0x00102000)),
			new DTOFieldDef(9, "allergies", S, 64, new DtoDcmTag(0x00102110)),
			new DTOFieldDef(10, "patientTelephoneNumbers", S, 64, new DtoDcmTag(0x00102154)),
			new DTOFieldDef(11, "ethnicGroup", S, 16, new DtoDcmTag(0x00102160)),
			new DTOFieldDef(12, "occupation", S, 16, new DtoDcmTag(0x00102180)),
			new DTOFieldDef(13, "pregnancyStatus", I, 0, new DtoDcmTag(0x001021C0))
		};
	}

	public DtoBase createDto() {
		return new PatientDmgDto();
	}
}
