/*
 * Describes the Instance table for InstanceDto: 29 fields, the first two untagged and most others
 * read from one DICOM tag, with the link {11, 1} tying field 1 to the series dict. Date fields 4,
 * 5 and 19 list two tags, date then time, while field 21 lists a single date-time tag.
 */
package com.melvitro.dto.instance;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.cldto.base.shared.DtoDcmTag;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;

/**
 * Table Instance of InstanceDto: field i is column i, read from
 * the DICOM tags it lists.
 */
public class InstanceDtoHandle extends DTOBaseHandle {

	private static final long serialVersionUID = 1L;

	/**
	 * Each type constant is a full Java class name, handed to every DTOFieldDef as that field's
	 * type.
	 */
	private static final String S = "java.lang.String";
	private static final String I = "java.lang.Integer";
	private static final String D = "java.util.Date";

	public InstanceDtoHandle() {
		super(1, 19, "InstanceDto", "Instance", fields(), new int[][] {{11, 1}});
	}

	private static DTOFieldDef[] fields() {
		// InstanceDto reads fields 1, 6, 26 and 28 by these indices, so reordering the entries
		// changes what its accessors return. Fields 12, 26 and 27 have no tag and length 512; they
		// hold the comma-separated lists that removeFL rewrites together. Every Integer and Date
		// field uses length 0.
		return new DTOFieldDef[] {
			new DTOFieldDef(0, "pk", S, 40),
			new DTOFieldDef(1, "seriesPk", S, 40),
			new DTOFieldDef(2, "sopClassUID", S, 64, new DtoDcmTag(0x00080016)),
			new DTOFieldDef(3, "instanceNumber", I, 0, new DtoDcmTag(0x00200013)),
			new DTOFieldDef(4, "contentDateTime", D, 0, new DtoDcmTag(0x00080023), new DtoDcmTag(0x00080033)),
			new DTOFieldDef(5, "acquisitionDateTime", D, 0, new DtoDcmTag(0x00080022), new DtoDcmTag(0x00080032)),
			new DTOFieldDef(6, "sopInstanceUID", S, 64, new DtoDcmTag(0x00080018)),
			new DTOFieldDef(7, "imageType", S, 64, new DtoDcmTag(0x00080008)),
			new DTOFieldDef(8, "imageRows", I, 0, new DtoDcmTag(0x00280010)),
			new DTOFieldDef(9, "imageColumns", I, 0, new DtoDcmTag(0x00280011)),
			new DTOFieldDef(10, "bitsAllocated", I, 0, new DtoDcmTag(0x00280100)),
			new DTOFieldDef(11, "numberOfFrames", I, 0, new DtoDcmTag(0x00280008)),
			new DTOFieldDef(12, "md5List", S, 512),
			new DTOFieldDef(13, "photometricInterpretation", S, 16, new DtoDcmTag(0x00280004)),
			new DTOFieldDef(14, "samplesPerPixel", I, 0, new DtoDcmTag(0x00280002)),
			new DTOFieldDef(15, "completionFlag", S, 16, new DtoDcmTag(0x0040A491)),
			new DTOFieldDef(16, "verificationFlag", S, 16, new DtoDcmTag(0x0040A493)),
			new DTOFieldDef(17, "contentLabel", S, 64, new DtoDcmTag(0x00700080)),
			new DTOFieldDef(18, "contentDescription", S, 64, new DtoDcmTag(0x00700081)),
			new DTOFieldDef(19, "presentationCreationDateTime", D, 0, new DtoDcmTag(0x00700082), new DtoDcmTag(0x00700083)),
			new DTOFieldDef(20, "contentCreatorName", S, 64, new DtoDcmTag(0x00700084)),
			new DTOFieldDef(21, "observationDateTime", D, 0, new DtoDcmTag(0x0040A032)),
			new DTOFieldDef(22, "acquisitionNumber", I, 0, new DtoDcmTag(0x00200012)),
			new DTOFieldDef(23, "imageComments", S, 256, new DtoDcmTag(0x00204000)),
			new DTOFieldDef(24, "burnedInAnnotation", S, 16, new DtoDcmTag(0x00280301)),
			new DTOFieldDef(25, "lossyImageCompression", S, 16, new DtoDcmTag(0x00282110)),
			new DTOFieldDef(26, "flList", S, 512),
			new DTOFieldDef(27, "tsxList", S, 512),
			new DTOFieldDef(28, "storeDateTime", D, 0)
		};
	}

	public DtoBase createDto() {
		return new InstanceDto();
	}
}
