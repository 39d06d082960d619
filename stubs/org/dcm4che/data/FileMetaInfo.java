// Stand-in for the DICOM toolkit's org.dcm4che.data.FileMetaInfo (not served by any registry), written from its
// callers: the group 0002 elements of a Part 10 file.
package org.dcm4che.data;

import org.dcm4che.dict.Tags;

public class FileMetaInfo extends Dataset {

	FileMetaInfo() {
		super(null);
	}

	/** (0002,0010) without its padding, or null. */
	public String getTransferSyntaxUID() {
		return getString(Tags.TransferSyntaxUID, 0);
	}
}
