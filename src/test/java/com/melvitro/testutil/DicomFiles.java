/*
 * Builds small DICOM datasets and files for tests. dataset fills patient, study, series and
 * instance attributes, a Referenced Study Sequence item and a pixel ramp, with every UID derived
 * from the patient id. referringPhysician adds a physician name and its identification item to an
 * existing dataset. write and create encode a dataset as a Part 10 file in a chosen transfer
 * syntax.
 */
package com.melvitro.testutil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmEncodeParam;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.dict.Tags;

/**
 * Makes small DICOM test files through the stand-in writer: patient, study, series and instance
 * attributes, a Referenced Study Sequence item and a monochrome pixel ramp of 8 or 16 bits.
 */
public final class DicomFiles {

	public static final String IMPLICIT_LE = "1.2.840.10008.1.2";
	public static final String EXPLICIT_LE = "1.2.840.10008.1.2.1";
	public static final String EXPLICIT_BE = "1.2.840.10008.1.2.2";
	public static final String SECONDARY_CAPTURE = "1.2.840.10008.5.1.4.1.1.7";

	private DicomFiles() {
	}

	/** UIDs are built from the patient id: 2.25.&lt;id digits&gt;.1 study, .2 series, .3 instance. */
	public static Dataset dataset(String patientId, int rows, int columns, int bitsAllocated) {
		// Math.abs keeps the hash a digit string in most cases. For example, "C1" has the hash 67
		// * 31 + 49 = 2126, which gives 2.25.2126.1 for the study.
		String uid = "2.25." + Math.abs(patientId.hashCode());
		Dataset ds = DcmObjectFactory.getInstance().newDataset();
		ds.putCS(Tags.SpecificCharacterSet, "ISO_IR 100");
		ds.putXX(0x00080016, SECONDARY_CAPTURE);
		ds.putXX(0x00080018, uid + ".3");
		ds.putXX(0x00080020, "20240102");
		ds.putXX(0x00080030, "101530");
		ds.putXX(0x00080050, "ACC-" + patientId);
		ds.putXX(0x00080060, "OT");
		ds.putXX(0x00080080, "General Hospital");
		ds.putXX(0x00080090, "Welby^Marcus");
		ds.putXX(0x00100010, "Doe^John");
		ds.putXX(0x00100020, patientId);
		ds.putXX(0x00100030, "19700215");
		ds.putXX(0x00100040, "M");
		ds.putXX(0x0020000D, uid + ".1");
		ds.putXX(0x0020000E, uid + ".2");
		ds.putXX(0x00200010, "S1");
		ds.putXX(0x00200011, "7");
		ds.putXX(0x00200013, "1");
		// The referenced study's instance UID uses the suffix .9, so it never equals the instance
		// UID .3.
		Dataset ref = ds.putXX(0x00081110).addNewItem();
		ref.putXX(0x00081150, "1.2.840.10008.3.1.2.3.1");
		ref.putXX(0x00081155, uid + ".9");
		ds.putXX(0x00280002, "1");
		ds.putXX(0x00280004, "MONOCHROME2");
		ds.putXX(0x00280010, "" + rows);
		ds.putXX(0x00280011, "" + columns);
		// Bits stored equal bits allocated, and the high bit is one below them: 7 for 8 bits, 15
		// for 16. A pixel representation of 0 means unsigned samples.
		ds.putXX(0x00280100, "" + bitsAllocated);
		ds.putXX(0x00280101, "" + bitsAllocated);
		ds.putXX(0x00280102, "" + (bitsAllocated - 1));
		ds.putXX(0x00280103, "0");
		ds.putXX(Tags.PixelData, ByteBuffer.wrap(pixels(rows, columns, bitsAllocated)));
		return ds;
	}

	/**
	 * Makes name the referring physician with an identification item: person code RR1 (Rita) and,
	 * when institution is set, the institution code IN1 (Bars Clinic) beside it.
	 */
	public static Dataset referringPhysician(Dataset ds, String name, boolean institution) {
		ds.putXX(0x00080090, name);
		Dataset item = ds.putXX(0x00080096).addNewItem();
		String[][] codes = { { "RR1", "Rita" }, { "IN1", "Bars Clinic" } };
		// The first code goes into the person code sequence and the second into the institution
		// code sequence, which is written only when institution is true.
		for (int i = 0; i < (institution ? 2 : 1); i++) {
			Dataset code = item.putXX(i == 0 ? 0x00401101 : 0x00080082).addNewItem();
			code.putXX(0x00080100, codes[i][0]);
			code.putXX(0x00080102, "LOC");
			code.putXX(0x00080104, codes[i][1]);
		}
		return ds;
	}

	/** A ramp, (x + y) per pixel; 16-bit samples little endian, as the dataset keeps them. */
	public static byte[] pixels(int rows, int columns, int bitsAllocated) {
		// Only 8 or 16 bits give the intended layout, because bytes is either 1 or 2.
		int bytes = bitsAllocated / 8;
		byte[] b = new byte[rows * columns * bytes];
		for (int i = 0; i < rows * columns; i++) {
			// The sample is the column plus the row, plus 1000 for 16 bits. In a 2 x 2 image,
			// pixel 3 is at row 1 and column 1, giving 2, or 1002 for 16 bits, which is stored as
			// the bytes 234 and 3.
			int v = i % columns + i / columns + (bytes == 2 ? 1000 : 0);
			// For 8 bits the cast wraps values above 255, which only happens once rows plus
			// columns exceed 257.
			b[i * bytes] = (byte) v;
			if (bytes == 2) b[i * bytes + 1] = (byte) (v >> 8);
		}
		return b;
	}

	/** Writes ds as a Part 10 file in the transfer syntax tsUID. */
	public static File write(File file, Dataset ds, String tsUID) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			// The stream is closed even when encoding fails.
			ds.writeFile(out, DcmEncodeParam.valueOf(tsUID));
		}
		return file;
	}

	public static File create(File file, String patientId, int rows, int columns, int bitsAllocated, String tsUID)
			throws IOException {
		return write(file, dataset(patientId, rows, columns, bitsAllocated), tsUID);
	}
}
