// Stand-in for the DICOM toolkit's org.dcm4che.data.FileFormat (not served by any registry), written from its
// callers: a Part 10 file (preamble, DICM, meta group) or a raw dataset in one encoding.
package org.dcm4che.data;

public class FileFormat {

	/**
	 * Only these four formats exist in this stub, fewer than the library has.
	 */
	public static final FileFormat DICOM_FILE = new FileFormat(null);
	static final FileFormat IVR_LE = new FileFormat(DcmEncodeParam.IVR_LE);
	static final FileFormat EVR_LE = new FileFormat(DcmEncodeParam.EVR_LE);
	static final FileFormat EVR_BE = new FileFormat(DcmEncodeParam.EVR_BE);

	/** The transfer syntax of a raw dataset; null for a Part 10 file, whose meta group names it. */
	final String tsUID;

	private FileFormat(String tsUID) {
		this.tsUID = tsUID;
	}
}
