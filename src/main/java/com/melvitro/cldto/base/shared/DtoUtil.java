/*
 * Builds DICOM tag ints from a group and an element for the DTO layer.
 */
package com.melvitro.cldto.base.shared;

/**
 * Helpers shared by the DTO layer.
 */
public class DtoUtil {

	/** The DICOM tag int of a group and element, e.g. (0x0008, 0x0060) gives 0x00080060. */
	public static int tagsValueOf(int group, int element) {
		// The element is masked to 16 bits so it cannot spill into the group bits; element -1
		// becomes 0xFFFF.
		return (group << 16) | (element & 0xFFFF);
	}
}
