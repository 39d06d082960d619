/*
 * Maps ConceptNameCodeSeqDto to its table, taking the columns from codeItemFields given
 * "instancePk" and linking dict 19 to field 1; createDto supplies empty entities.
 */
package com.melvitro.dto.instance;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;

/**
 * Table ConceptNameCodeSeq of ConceptNameCodeSeqDto: field i is column i, read from
 * the DICOM tags it lists.
 */
public class ConceptNameCodeSeqDtoHandle extends DTOBaseHandle {

	private static final long serialVersionUID = 1L;

	public ConceptNameCodeSeqDtoHandle() {
		super(1, 20, "ConceptNameCodeSeqDto", "ConceptNameCodeSeq", codeItemFields("instancePk"), new int[][] {{19, 1}});
	}

	public DtoBase createDto() {
		return new ConceptNameCodeSeqDto();
	}
}
