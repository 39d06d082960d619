/*
 * Defines the thirty-eight columns of the Study table, their types, sizes and DICOM tags, and
 * creates StudyDto objects for dict 4.
 */
package com.melvitro.dto.study;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.cldto.base.shared.DtoDcmTag;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;

/**
 * Table Study of StudyDto: field i is column i, read from
 * the DICOM tags it lists.
 */
public class StudyDtoHandle extends DTOBaseHandle {

	private static final long serialVersionUID = 1L;

	private static final String S = "java.lang.String";
	private static final String I = "java.lang.Integer";
	private static final String D = "java.util.Date";

	public StudyDtoHandle() {
		// {0, 1} ties field 1, patientPk, to the parent dict 0 that StudyDto passes and reads
		// through getPatient.
		super(1, 4, "StudyDto", "Study", fields(), new int[][] {{0, 1}});
	}

	private static DTOFieldDef[] fields() {
		// StudyDto hard-codes indices 1, 2 and 32 to 37, so inserting a column here shifts what
		// those accessors read and write; the count 38 in StudyDto must change with it.
		return new DTOFieldDef[] {
			new DTOFieldDef(0, "pk", S, 40),
			new DTOFieldDef(1, "patientPk", S, 40),
			new DTOFieldDef(2, "studyUID", S, 64, new DtoDcmTag(0x0020000D)),
			new DTOFieldDef(3, "studyID", S, 16, new DtoDcmTag(0x00200010)),
			new DTOFieldDef(4, "studyDateTime", D, 0, new DtoDcmTag(0x00080020), new DtoDcmTag(0x00080030)),
			new DTOFieldDef(5, "accessionNumber", S, 64, new DtoDcmTag(0x00080050)),
			new DTOFieldDef(6, "studyDescription", S, 64, new DtoDcmTag(0x00081030)),
			new DTOFieldDef(7, "admittingDiagnosesDescription", S, 64, new DtoDcmTag(0x00081080)),
			new DTOFieldDef(8, "studyStatusID", S, 16, new DtoDcmTag(0x0032000A)),
			new DTOFieldDef(9, "studyPriorityID", S, 16, new DtoDcmTag(0x0032000C)),
			new DTOFieldDef(10, "studyIDIssuer", S, 64, new DtoDcmTag(0x00320012)),
			new DTOFieldDef(11, "studyVerifiedDateTime", D, 0, new DtoDcmTag(0x00320032), new DtoDcmTag(0x00320033)),
			new DTOFieldDef(12, "studyReadDateTime", D, 0, new DtoDcmTag(0x00320034), new DtoDcmTag(0x00320035)),
			new DTOFieldDef(13, "scheduledStudyStartDateTime", D, 0, new DtoDcmTag(0x00321000), new DtoDcmTag(0x00321001)),
			new DTOFieldDef(14, "scheduledStudyStopDateTime", D, 0, new DtoDcmTag(0x00321010), new DtoDcmTag(0x00321011)),
			new DTOFieldDef(15, "scheduledStudyLocation", S, 64, new DtoDcmTag(0x00321020)),
			new DTOFieldDef(16, "scheduledStudyLocationAETitle", S, 64, new DtoDcmTag(0x00321021)),
			new DTOFieldDef(17, "reasonForStudy", S, 64, new DtoDcmTag(0x00321030)),
			new DTOFieldDef(18, "requestingService", S, 64, new DtoDcmTag(0x00321033)),
			new DTOFieldDef(19, "studyArrivalDateTime", D, 0, new DtoDcmTag(0x00321040), new DtoDcmTag(0x00321041)),
			new DTOFieldDef(20, "studyCompletionDateTime", D, 0, new DtoDcmTag(0x00321050), new DtoDcmTag(0x00321051)),
			new DTOFieldDef(21, "studyComponentStatusID", S, 16, new DtoDcmTag(0x00321055)),
			new DTOFieldDef(22, "requestedProcedureDescription", S, 64, new DtoDcmTag(0x00321060)),
			new DTOFieldDef(23, "requestedContrastAgent", S, 64, new DtoDcmTag(0x00321070)),
			new DTOFieldDef(24, "studyComments", S, 1024, new DtoDcmTag(0x00324000)),
			new DTOFieldDef(25, "admissionID", S, 64, new DtoDcmTag(0x00380010)),
			new DTOFieldDef(26, "issuerOfAdmissionID", S, 64, new DtoDcmTag(0x00380011)),
			new DTOFieldDef(27, "routeOfAdmissions", S, 64, new DtoDcmTag(0x00380016)),
			new DTOFieldDef(28, "specialNeeds", S, 64, new DtoDcmTag(0x00380050)),
			new DTOFieldDef(29, "currentPatientLocation", S, 64, new DtoDcmTag(0x00380300)),
			new DTOFieldDef(30, "patientInstitutionResidence", S, 64, new DtoDcmTag(0x00380400)),
			new DTOFieldDef(31, "visitComments", S, 256, new DtoDcmTag(0x00384000)),
			new DTOFieldDef(32, "seriesInStudy", I, 0, new DtoDcmTag(0x00201000)),
			new DTOFieldDef(33, "numberOfStudyRelatedSeries", I, 0, new DtoDcmTag(0x00201206)),
			new DTOFieldDef(34, "numberOfStudyRelatedInstances", I, 0, new DtoDcmTag(0x00201208)),
			new DTOFieldDef(35, "modalitiesInStudy", S, 64, new DtoDcmTag(0x00080061)),
			new DTOFieldDef(36, "storeDateTime", D, 0),
			new DTOFieldDef(37, "touchedDateTime", D, 0)
		};
	}

	public DtoBase createDto() {
		return new StudyDto();
	}
}
