// Stand-in for the DICOM toolkit's org.dcm4che.data.DcmParserFactory (not served by any registry), written from
// its callers.
package org.dcm4che.data;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.imageio.stream.ImageInputStream;

public class DcmParserFactory {

	private static final DcmParserFactory instance = new DcmParserFactory();

	public static DcmParserFactory getInstance() {
		return instance;
	}

	/** The parser never closes the stream; one without mark support is buffered. */
	public DcmParser newDcmParser(InputStream in) {
		return new DcmParser(in.markSupported() ? in : new BufferedInputStream(in), null);
	}

	public DcmParser newDcmParser(ImageInputStream in) {
		return new DcmParser(null, in);
	}
}
