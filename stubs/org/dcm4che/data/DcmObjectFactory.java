// Stand-in for the DICOM toolkit's org.dcm4che.data.DcmObjectFactory (not served by any registry), written from
// its callers.
package org.dcm4che.data;

public class DcmObjectFactory {

	private static final DcmObjectFactory instance = new DcmObjectFactory();

	public static DcmObjectFactory getInstance() {
		return instance;
	}

	/** An empty dataset without file meta information. */
	public Dataset newDataset() {
		return new Dataset(null);
	}

	/** Parses F^G^M^P^S; missing components are empty. */
	public PersonName newPersonName(String s) {
		return new PersonName(s == null ? "" : s);
	}
}
