// Stand-in for the DICOM toolkit's org.dcm4che.data.DcmDecodeParam (not served by any registry), written from its
// callers: how a dataset is encoded (byte order, explicit VR, encapsulated pixel data).
package org.dcm4che.data;

import java.nio.ByteOrder;

public class DcmDecodeParam {

	public final ByteOrder byteOrder;
	public final boolean explicitVR;
	public final boolean encapsulated;

	public DcmDecodeParam(ByteOrder byteOrder, boolean explicitVR, boolean encapsulated) {
		this.byteOrder = byteOrder;
		this.explicitVR = explicitVR;
		this.encapsulated = encapsulated;
	}
}
