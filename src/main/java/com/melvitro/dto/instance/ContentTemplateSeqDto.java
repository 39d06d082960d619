/*
 * Entity for one content template item; its 4 equals the number of fields
 * ContentTemplateSeqDtoHandle defines, and 19 names the instance dict.
 */
package com.melvitro.dto.instance;

import com.melvitro.dto.base.DtoBase;

/**
 * One item of the Content Template Sequence (0040,A504) (dict 48, child of the instance).
 */
public class ContentTemplateSeqDto extends DtoBase {

	private static final long serialVersionUID = 1L;

	public ContentTemplateSeqDto() {
		super(1, (short) 48, 4, new short[0], new short[0], new short[] {19});
	}
}
