/*
 * Holds one mandant entry of three fields under parent dict 4, StudyDto, which lists dict 43 among
 * its children.
 */
package com.melvitro.dto.study;

import com.melvitro.dto.base.DtoBase;

/**
 * A mandant (client number) a study belongs to (dict 43, child of the study); queries restrict on
 * field 2.
 */
public class StudyMandantDto extends DtoBase {

	private static final long serialVersionUID = 1L;

	public StudyMandantDto() {
		super(1, (short) 43, 3, new short[0], new short[0], new short[] {4});
	}
}
