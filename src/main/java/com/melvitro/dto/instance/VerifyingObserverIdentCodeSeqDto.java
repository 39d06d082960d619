/*
 * Entity for one observer identification code item; its parent is dict 25, a Verifying Observer
 * item, not the instance directly.
 */
package com.melvitro.dto.instance;

import com.melvitro.dto.base.DtoBase;

/**
 * One item of the Verifying Observer Identification Code Sequence (0040,A088) inside a Verifying
 * Observer item (dict 24).
 */
public class VerifyingObserverIdentCodeSeqDto extends DtoBase {

	private static final long serialVersionUID = 1L;

	public VerifyingObserverIdentCodeSeqDto() {
		super(1, (short) 24, 6, new short[0], new short[0], new short[] {25});
	}
}
