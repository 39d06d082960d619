/*
 * Entity for one code item; its dict 20 and parent dict 19 match the numbers
 * ConceptNameCodeSeqDtoHandle passes.
 */
package com.melvitro.dto.instance;

import com.melvitro.dto.base.DtoBase;

/**
 * One item of the Concept Name Code Sequence (0040,A043) (dict 20, child of the instance).
 */
public class ConceptNameCodeSeqDto extends DtoBase {

	private static final long serialVersionUID = 1L;

	public ConceptNameCodeSeqDto() {
		super(1, (short) 20, 6, new short[0], new short[0], new short[] {19});
	}
}
