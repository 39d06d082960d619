/*
 * Holds a DICOM tag and an optional component selector with its delimiters; it has getters only
 * and is used in the tag lists of DTOFieldDef.
 */
package com.melvitro.cldto.base.shared;

import java.io.Serializable;

/**
 * One DICOM source of a DTO field: the tag, and optionally the component (vmIndex)
 * of the value split at the delimiters. vmIndex -1 means the whole value.
 */
public class DtoDcmTag implements Serializable {

	private static final long serialVersionUID = 1L;

	private int dcmTag;
	private int vmIndex;
	private String[] delim;

	public DtoDcmTag(int dcmTag) {
		// With a single argument the whole value is used and there are no delimiters.
		this(dcmTag, -1, null);
	}

	public DtoDcmTag(int dcmTag, int vmIndex, String[] delim) {
		this.dcmTag = dcmTag;
		this.vmIndex = vmIndex;
		this.delim = delim;
	}

	public int getDcmTag() {
		return dcmTag;
	}

	public int getVmIndex() {
		return vmIndex;
	}

	public String[] getDelim() {
		return delim;
	}

	public String toString() {
		// Leading hex zeros are dropped: tag 0x00080060 with vmIndex 1 prints "80060[1]".
		return Integer.toHexString(dcmTag) + (vmIndex >= 0 ? "[" + vmIndex + "]" : "");
	}
}
