// Stand-in for the DICOM toolkit's org.dcm4che.data.DcmEncodeParam (not served by any registry), written from its
// callers: the encoding of a transfer syntax UID.
package org.dcm4che.data;

import java.nio.ByteOrder;

public class DcmEncodeParam extends DcmDecodeParam {

	static final String IVR_LE = "1.2.840.10008.1.2", EVR_LE = "1.2.840.10008.1.2.1", EVR_BE = "1.2.840.10008.1.2.2";

	final String tsUID;

	private DcmEncodeParam(String tsUID, ByteOrder byteOrder, boolean explicitVR, boolean encapsulated) {
		super(byteOrder, explicitVR, encapsulated);
		this.tsUID = tsUID;
	}

	/**
	 * Implicit LE, explicit LE and explicit BE are native (deflated explicit LE is taken as plain explicit
	 * LE: nothing inflates it); every other UID is taken for explicit LE with encapsulated pixel data.
	 */
	public static DcmEncodeParam valueOf(String tsUID) {
		if (IVR_LE.equals(tsUID)) return new DcmEncodeParam(tsUID, ByteOrder.LITTLE_ENDIAN, false, false);
		if (EVR_BE.equals(tsUID)) return new DcmEncodeParam(tsUID, ByteOrder.BIG_ENDIAN, true, false);
		boolean nat = EVR_LE.equals(tsUID) || "1.2.840.10008.1.2.1.99".equals(tsUID);
		return new DcmEncodeParam(tsUID, ByteOrder.LITTLE_ENDIAN, true, !nat);
	}
}
