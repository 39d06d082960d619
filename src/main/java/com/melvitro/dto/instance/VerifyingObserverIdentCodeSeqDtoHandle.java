/*
 * Maps VerifyingObserverIdentCodeSeqDto to its table with columns from codeItemFields given
 * "verifyObserverSeqPk", and links field 1 to dict 25 so each row belongs to one Verifying
 * Observer item.
 */
package com.melvitro.dto.instance;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;

/**
 * Table VerifyingObserverIdentCodeSeq of VerifyingObserverIdentCodeSeqDto: field i is column i, read from
 * the DICOM tags it lists.
 */
public class VerifyingObserverIdentCodeSeqDtoHandle extends DTOBaseHandle {

	private static final long serialVersionUID = 1L;

	public VerifyingObserverIdentCodeSeqDtoHandle() {
		super(1, 24, "VerifyingObserverIdentCodeSeqDto", "VerifyingObserverIdentCodeSeq", codeItemFields("verifyObserverSeqPk"), new int[][] {{25, 1}});
	}

	public DtoBase createDto() {
		return new VerifyingObserverIdentCodeSeqDto();
	}
}
