/*
 * Describes the Patient table for PatientDto: 19 fields, the first untagged and most read from one
 * DICOM tag, with an empty link array that matches the empty parent list in PatientDto.
 */
package com.melvitro.dto.patient;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.cldto.base.shared.DtoDcmTag;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;

import org.dcm4che.dict.Tags;

/**
 * Table Patient of PatientDto: field i is column i, read from
 * the DICOM tags it lists.
 */
public class PatientDtoHandle extends DTOBaseHandle {

	private static final long serialVersionUID = 1L;

	private static final String S = "java.lang.String";
	private static final String I = "java.lang.Integer";
	private static final String D = "java.util.Date";

	public PatientDtoHandle() {
		// new int[0][] gives no links; every other handle here passes at least one {dict, field}
		// pair.
		super(1, 0, "PatientDto", "Patient", fields(), new int[0][]);
	}

	private static DTOFieldDef[] fields() {
		// Fields 1 to 5 share Tags.PatientName and differ only in the index 0 to 4 passed with the
		// separator "^", following the DICOM person name order of family, given, middle, prefix
		// and suffix. Field 8 pairs the birth date and birth time tags, fields 13 to 15 hold the
		// counters that PatientDto exposes both as Integer and as int, and field 16 uses
		// Tags.SpecificCharacterSet.
		return new DTOFieldDef[] {
			new DTOFieldDef(0, "pk", S, 40),
			new DTOFieldDef(1, "familyName", S, 64, new DtoDcmTag(Tags.PatientName, 0, new String[] {"^"})),
			new DTOFieldDef(2, "givenName", S, 64, new DtoDcmTag(Tags.PatientName, 1, new String[] {"^"})),
			new DTOFieldDef(3, "middleName", S, 64, new DtoDcmTag(Tags.PatientName, 2, new String[] {"^"})),
			new DTOFieldDef(4, "namePrefix", S, 64, new DtoDcmTag(Tags.PatientName, 3, new String[] {"^"})),
			new DTOFieldDef(5, "nameSuffix", S, 64, new DtoDcmTag(Tags.PatientName, 4, new String[] {"^"})),
			new DTOFieldDef(6, "patID", S, 64, new DtoDcmTag(0x00100020)),
			new DTOFieldDef(7, "issuerOfPatientID", S, 64, new DtoDcmTag(0x00100021)),
			new DTOFieldDef(8, "patBirthDate", D, 0, new DtoDcmTag(0x00100030), new DtoDcmTag(0x00100032)),
			new DTOFieldDef(9, "patSex", S, 16, new DtoDcmTag(0x00100040)),
			new DTOFieldDef(10, "otherPatientIDs", S, 256, new DtoDcmTag(0x00101000)),
			new DTOFieldDef(11, "otherPatientNames", S, 256, new DtoDcmTag(0x00101001)),
			new DTOFieldDef(12, "patientComments", S, 1024, new DtoDcmTag(0x00104000)),
			new DTOFieldDef(13, "numberOfRelatedStudies", I, 0, new DtoDcmTag(0x00201200)),
			new DTOFieldDef(14, "numberOfPatientRelatedSeries", I, 0, new DtoDcmTag(0x00201202)),
			new DTOFieldDef(15, "numberOfPatientRelatedInstances", I, 0, new DtoDcmTag(0x00201204)),
			new DTOFieldDef(16, "charset", S, 64, new DtoDcmTag(Tags.SpecificCharacterSet)),
			new DTOFieldDef(17, "relatedPatientPK", S, 40),
			new DTOFieldDef(18, "storeDateTime", D, 0)
		};
	}

	public DtoBase createDto() {
		return new PatientDto();
	}
}
