/*
 * Entity for one Verifying Observer item under an instance, and parent of the identification code
 * items kept under dict 24, the number both accessors and the constructor's first list use.
 */
package com.melvitro.dto.instance;

import com.melvitro.dto.base.DtoBase;

import java.util.ArrayList;

/**
 * One item of the Verifying Observer Sequence (0040,A073) (dict 25, child of the instance).
 */
public class VerifyObserverSeqDto extends DtoBase {

	private static final long serialVersionUID = 1L;

	public VerifyObserverSeqDto() {
		super(1, (short) 25, 5, new short[] {24}, new short[0], new short[] {19});
	}

	public ArrayList getVerifyingObserverIdentCodeSeq() {
		return getDtoList(24);
	}

	public void addVerifyingObserverIdentCodeSeq(VerifyingObserverIdentCodeSeqDto dto) {
		addOrSetDto(dto);
	}
}
