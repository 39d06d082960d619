/*
 * Entity for one image reference; its parent dict is 21, a Referenced Series item, not the
 * instance itself.
 */
package com.melvitro.dto.instance;

import com.melvitro.dto.base.DtoBase;

/**
 * One item of the Referenced Image Sequence (0008,1140) inside a Referenced Series item (dict 22).
 */
public class InstReferencedImageSeqDto extends DtoBase {

	private static final long serialVersionUID = 1L;

	public InstReferencedImageSeqDto() {
		super(1, (short) 22, 4, new short[0], new short[0], new short[] {21});
	}
}
