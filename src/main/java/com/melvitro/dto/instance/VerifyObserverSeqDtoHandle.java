/*
 * Describes the VerifyObserverSeq table: pk, the untagged instance reference linked to dict 19,
 * the observer name and organization as strings, and the verification date-time as a Date read
 * from the tag (0040,A030).
 */
package com.melvitro.dto.instance;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.cldto.base.shared.DtoDcmTag;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;

/**
 * Table VerifyObserverSeq of VerifyObserverSeqDto: field i is column i, read from
 * the DICOM tags it lists.
 */
public class VerifyObserverSeqDtoHandle extends DTOBaseHandle {

	private static final long serialVersionUID = 1L;

	private static final String S = "java.lang.String";
	private static final String D = "java.util.Date";

	public VerifyObserverSeqDtoHandle() {
		super(1, 25, "VerifyObserverSeqDto", "VerifyObserverSeq", fields(), new int[][] {{19, 1}});
	}

	private static DTOFieldDef[] fields() {
		// Unlike the paired date and time tags in InstanceDtoHandle, field 4 lists only one tag.
		return new DTOFieldDef[] {
			new DTOFieldDef(0, "pk", S, 40),
			new DTOFieldDef(1, "instancePk", S, 40),
			new DTOFieldDef(2, "verifyingObserverName", S, 64, new DtoDcmTag(0x0040A075)),
			new DTOFieldDef(3, "verifyingOrganization", S, 64, new DtoDcmTag(0x0040A027)),
			new DTOFieldDef(4, "verificationDateTime", D, 0, new DtoDcmTag(0x0040A030))
		};
	}

	public DtoBase createDto() {
		return new VerifyObserverSeqDto();
	}
}
