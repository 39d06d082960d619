/*
 * Tests DataSetReader on files written by DicomFiles in three transfer syntaxes, on a raw dataset
 * without file meta information, on encapsulated pixel data, two character sets, and text that is
 * not DICOM. The boolean argument decides whether reading goes on through the pixel data and what
 * follows it (true) or stops before it (false).
 */
package com.melvitro.reader;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.GregorianCalendar;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmEncodeParam;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.VRs;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.melvitro.testutil.DicomFiles;

class DataSetReaderTest {

	/**
	 * JUnit gives every test a new temporary directory.
	 */
	@TempDir
	File dir;

	private final DataSetReader reader = new DataSetReader();

	@Test
	void readsBackAWrittenFileAndDumpsIt() throws Exception {
		// The three numbers come back as the values of 0x00280010, 0x00280011 and 0x00280100 (4, 3
		// and 16 here).
		File f = DicomFiles.create(new File(dir, "a.dcm"), "PID-1", 4, 3, 16, DicomFiles.EXPLICIT_LE);
		Dataset ds = reader.readDataSet(f, true);

		assertEquals(DicomFiles.EXPLICIT_LE, ds.getFileMetaInfo().getTransferSyntaxUID());
		assertEquals("Doe^John", ds.getString(Tags.PatientName, 0));
		assertEquals("PID-1", ds.getString(0x00100020, 0));
		// Month 1 of GregorianCalendar is February, since months count from 0.
		assertEquals(new GregorianCalendar(1970, 1, 15).getTime(), ds.getDate(0x00100030));
		assertEquals(7, ds.getInteger(0x00200011));
		assertEquals(4, ds.getInteger(0x00280010));
		String uid = ds.getString(0x0020000D, 0);
		assertTrue(uid.startsWith("2.25.") && uid.endsWith(".1"), uid);
		assertEquals(1, ds.get(0x00081110).vm());
		assertTrue(ds.getItem(0x00081110).getString(0x00081155, 0).endsWith(".9"));
		assertArrayEquals(DicomFiles.pixels(4, 3, 16), ds.getByteBuffer(Tags.PixelData).array());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ds.dumpDataset(out, null);
		String dump = out.toString();
		// Dump lines show tag, VR, "#" length, value and name; ">" marks an element inside a
		// sequence item.
		assertTrue(dump.contains("(0010,0010) PN #8 [Doe^John] PatientName"), dump);
		assertTrue(dump.contains(">(0008,1155) UI"), dump);
	}

	@ParameterizedTest
	@CsvSource({ "1.2.840.10008.1.2, 8", "1.2.840.10008.1.2.2, 16" })
	void readsOtherEncodings(String ts, int bits) throws Exception {
		File f = DicomFiles.create(new File(dir, "b.dcm"), "PID-2", 5, 3, bits, ts);
		Dataset ds = reader.readDataSet(f, true);

		assertEquals(ts, ds.getFileMetaInfo().getTransferSyntaxUID());
		assertEquals(5, ds.getInteger(0x00280010));
		assertEquals(bits, ds.getInteger(0x00280100));
		assertEquals("Doe^John", ds.getString(Tags.PatientName, 0));
		assertTrue(ds.getItem(0x00081110).getString(0x00081155, 0).endsWith(".9"));
		byte[] px = DicomFiles.pixels(5, 3, bits);
		// Pixel data is padded to even length: an odd byte count such as 15 becomes (15 + 1) & ~1
		// = 16, with a zero added by copyOf, while even counts stay as they are.
		assertArrayEquals(Arrays.copyOf(px, (px.length + 1) & ~1), ds.getByteBuffer(Tags.PixelData).array());
	}

	@Test
	void stopsAtThePixelDataWithoutReadingAhead() throws Exception {
		File f = DicomFiles.create(new File(dir, "c.dcm"), "PID-3", 2, 8, 16, DicomFiles.EXPLICIT_LE);
		try (InputStream in = new BufferedInputStream(new FileInputStream(f))) {
			// With false the reader stops at the pixel data header without reading ahead, so the
			// stream sits at the pixel values: 2 * 8 pixels of 16 bits are the next 32 bytes.
			Dataset ds = reader.readDataSet(in, false);
			assertNull(ds.get(Tags.PixelData));
			assertEquals(8, ds.getInteger(0x00280011));
			assertArrayEquals(DicomFiles.pixels(2, 8, 16), in.readNBytes(32));
		}
	}

	@Test
	void readsRawDatasetWithDefinedLengthSequence() throws Exception {
		// The UID is padded with a zero byte to even length 6; the item and the sequence both have
		// defined lengths.
		byte[] item = el(Tags.Item, el(0x00081155, "1.2.3\0".getBytes()));
		byte[] raw = cat(el(0x00080060, "CT".getBytes()), el(0x00081110, item), el(0x00100020, "ID01".getBytes()));
		// Passed -1, the reader takes the bytes as a bare dataset, with no preamble or meta
		// information.
		Dataset ds = reader.readDataSet(new ByteArrayInputStream(raw), -1);

		assertNull(ds.getFileMetaInfo());
		assertEquals("1.2.3", ds.getItem(0x00081110).getString(0x00081155, 0));
		assertEquals("ID01", ds.getString(0x00100020, 0));
		assertEquals("CT", ds.getString(0x00080060, 0));
	}

	@Test
	void readsEncapsulatedPixelDataAndTheElementsAfterIt() throws Exception {
		Dataset ds = DicomFiles.dataset("PID-4", 2, 2, 8);
		ds.remove(Tags.PixelData);
		DcmEncodeParam enc = DcmEncodeParam.valueOf("1.2.840.10008.1.2.4.50");
		File f = new File(dir, "d.dcm");
		try (OutputStream out = new FileOutputStream(f)) {
			// Writes everything but the pixel data, then the pixel data by hand: a header with
			// undefined length, an empty offset table item, one 4-byte fragment, a sequence
			// delimiter, and a further element 0xFFFCFFFC after it.
			ds.writeFile(out, enc);
			ds.writeHeader(out, enc, Tags.PixelData, VRs.OB, -1);
			ds.writeHeader(out, enc, Tags.Item, VRs.NONE, 0);
			ds.writeHeader(out, enc, Tags.Item, VRs.NONE, 4);
			out.write(new byte[] { 1, 2, 3, 4 });
			ds.writeHeader(out, enc, Tags.SeqDelimitationItem, VRs.NONE, 0);
			ds.writeHeader(out, enc, 0xFFFCFFFC, VRs.OB, 2);
			out.write(new byte[2]);
		}
		Dataset all = reader.readDataSet(f, true);
		// The two items, offset table and fragment, give vm 2; with false neither the pixel data
		// nor the element after it is read.
		assertEquals(2, all.get(Tags.PixelData).vm());
		assertNotNull(all.get(0xFFFCFFFC));
		Dataset header = reader.readDataSet(f, false);
		assertNull(header.get(Tags.PixelData));
		assertNull(header.get(0xFFFCFFFC));
		assertEquals("Doe^John", header.getString(Tags.PatientName, 0));
	}

	@ParameterizedTest
	@CsvSource({ "ISO_IR 100, ISO-8859-1", "ISO_IR 192, UTF-8" })
	void decodesInTheCharacterSetOfTheDataset(String term, String charset) throws Exception {
		Dataset ds = DicomFiles.dataset("PID-5", 1, 1, 8);
		// The dataset declares its character set and the names are written in it. They must decode
		// back, and the raw bytes must equal the text in the matching Java charset.
		ds.putCS(Tags.SpecificCharacterSet, term);
		ds.putXX(Tags.PatientName, "Müller^Jürgen");
		ds.getItem(0x00081110).putXX(Tags.CodeMeaning, "Größe");
		Dataset back = reader.readDataSet(DicomFiles.write(new File(dir, "e.dcm"), ds, DicomFiles.EXPLICIT_LE), false);

		assertEquals("Müller^Jürgen", back.getString(Tags.PatientName, 0));
		assertEquals("Größe", back.getItem(0x00081110).getString(Tags.CodeMeaning, 0));
		byte[] expected = "Müller^Jürgen".getBytes(Charset.forName(charset));
		// copyOf cuts off any padding byte the value may carry.
		assertArrayEquals(expected, Arrays.copyOf(back.getByteBuffer(Tags.PatientName).array(), expected.length));
	}

	@Test
	void rejectsInputThatIsNoDicom() {
		Exception e = assertThrows(Exception.class,
				() -> reader.readDataSet(new ByteArrayInputStream("just some text, no DICOM".getBytes()), -1));
		// The reader rejects the text with a message containing "WRONG FileFormat".
		assertTrue(e.getMessage().contains("WRONG FileFormat"), e.getMessage());
	}

	/** An implicit VR little endian element (or item) with a defined length. */
	private static byte[] el(int tag, byte[] v) {
		// Writes group and element as two little-endian shorts, then a 4-byte length. For example,
		// 0x00100020 with 4 bytes of value gives 10 00 20 00 04 00 00 00, followed by the value.
		return ByteBuffer.allocate(8 + v.length).order(ByteOrder.LITTLE_ENDIAN).putShort((short) (tag >>> 16))
				.putShort((short) tag).putInt(v.length).put(v).array();
	}

	private static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Concatenates the parts in the order given.
		for (byte[] p : parts) out.writeBytes(p);
		return out.toByteArray();
	}
}
