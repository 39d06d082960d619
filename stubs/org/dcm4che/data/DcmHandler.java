// Stand-in for the DICOM toolkit's DcmHandler (not served by any registry), written from its callers: the
// callback through which a DcmParser fills a Dataset; group 0002 goes to the dataset's FileMetaInfo.
package org.dcm4che.data;

/**
 * A class in this stub; in the library, DcmHandler is an interface.
 */
public class DcmHandler {

	private final Dataset ds;

	DcmHandler(Dataset ds) {
		this.ds = ds;
	}

	void element(DcmElement e) {
		if (e.tag >>> 16 == 2) {
			if (ds.fmi == null) ds.fmi = new FileMetaInfo();
			ds.fmi.add(e);
		} else {
			ds.add(e);
		}
	}

	Dataset dataset() {
		return ds;
	}

	FileMetaInfo fileMetaInfo() {
		if (ds.fmi == null) ds.fmi = new FileMetaInfo();
		return ds.fmi;
	}
}
