/*
 * Entity for one Referenced Series item that is itself a parent: the image items below it are kept
 * under dict 22, the number both accessors use and the constructor lists.
 */
package com.melvitro.dto.instance;

import com.melvitro.dto.base.DtoBase;

import java.util.ArrayList;

/**
 * One item of the Referenced Series Sequence (0008,1115) (dict 21, child of the instance).
 */
public class InstReferencedSeriesSeqDto extends DtoBase {

	private static final long serialVersionUID = 1L;

	public InstReferencedSeriesSeqDto() {
		super(1, (short) 21, 4, new short[] {22}, new short[0], new short[] {19});
	}

	public ArrayList getReferencedImageSeq() {
		return getDtoList(22);
	}

	public void addReferencedImageSeq(InstReferencedImageSeqDto dto) {
		addOrSetDto(dto);
	}
}
