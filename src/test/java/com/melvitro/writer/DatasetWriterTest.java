/*
 * Checks DatasetWriter.writeTo by building DICOM files with DicomFiles in a temporary directory,
 * transcoding them to a comma-separated list of transfer syntaxes and reading the result back
 * through DataSetReader. Input and output are compared by their dump lines, leaving out the meta
 * group and the pixel data, and by the raw pixel bytes. Tests that chain transcode calls rely on
 * each step getting its own output file. The last test drives the FLCache writer through start,
 * write, free, end, reorganize and release around writeTo of a file location.
 */
package com.melvitro.writer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.dcm4che.data.Dataset;
import org.dcm4che.dict.Tags;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.dto.filelocation.FileLocationDto;
import com.melvitro.dto.instance.InstanceDto;
import com.melvitro.log.base.Action;
import com.melvitro.reader.DataSetReader;
import com.melvitro.testutil.DicomFiles;
import com.melvitro.util.flreadwrite.FLCache;
import com.melvitro.util.flreadwrite.FLCacheInstanceWriter;
import com.melvitro.util.flreadwrite.FLWriter;

/**
 * writeTo through each transcoding branch, read back through DataSetReader: native to native,
 * native to RLE, RLE to native, JPEG Baseline to native, no pixel data, and keeping the source
 * syntax.
 */
class DatasetWriterTest {

	/**
	 * The standard DICOM transfer syntax UIDs of RLE Lossless and JPEG Baseline; the other
	 * syntaxes come from DicomFiles.
	 */
	private static final String	RLE		= "1.2.840.10008.1.2.5";
	private static final String	JPEG	= "1.2.840.10008.1.2.4.50";

	/**
	 * JUnit gives each test a fresh directory, so names such as mf16.dcm or out.dcm need only be
	 * unique within one test.
	 */
	@TempDir
	File						dir;

	private File transcode(File src, String tsxList) throws Exception {
		// The name joins the source name and the list, so transcoding an output again writes a new
		// file, while the same source and list twice overwrite it.
		File out = new File(dir, src.getName() + "-" + tsxList + ".dcm");
		new DatasetWriter(false, false, true).writeTo(src, out, tsxList);
		return out;
	}

	private static Dataset read(File f) throws Exception {
		return new DataSetReader().readDataSet(f, true);
	}

	private static String tsx(Dataset ds) {
		return ds.getFileMetaInfo().getTransferSyntaxUID();
	}

	private static byte[] pixels(Dataset ds) {
		// The buffer wraps exactly the value bytes, so array() is the whole native pixel value;
		// encapsulated pixel data is never read this way here.
		return ds.getByteBuffer(Tags.PixelData).array();
	}

	/** The dump lines without the meta group, the pixel data and the attributes named in skip. */
	private static List<String> attrs(Dataset ds, String... skip) throws IOException {
		StringWriter w = new StringWriter();
		// Whole lines are compared, so tag, VR, length and shown value must all match.
		ds.dumpDataset(new PrintWriter(w), null);
		List<String> l = new ArrayList<String>();
		lines: for (String s : w.toString().split("\n")) {
			for (String k : skip) {
				if (s.startsWith(k)) {
					continue lines;
				}
			}
			// Group 0002 holds the transfer syntax UID and the pixel data changes encoding and
			// length with the syntax, so both differ on purpose; pixels are checked separately.
			if (!s.startsWith("(0002,") && !s.startsWith("(7FE0,0010)")) {
				l.add(s);
			}
		}
		return l;
	}

	/** 16-bit, two frames of 5 x 7 (odd), and an element after the pixel data. */
	private File multiFrame16(String tsx) throws IOException {
		Dataset ds = DicomFiles.dataset("MF16", 5, 7, 16);
		// The second frame is the first XORed with 0x5A (a byte 0x03 becomes 0x59), so the two
		// frames differ and a codec that mixed them up would fail.
		byte[] one = DicomFiles.pixels(5, 7, 16), two = new byte[one.length * 2];
		for (int i = 0; i < two.length; i++) {
			two[i] = (byte) (one[i % one.length] ^ (i < one.length ? 0 : 0x5A));
		}
		// Number of Frames 2 matches the doubled buffer and gives the two RLE fragments checked
		// below.
		ds.putXX(0x00280008, "2");
		ds.putXX(Tags.PixelData, ByteBuffer.wrap(two));
		// A private element sorting after (7FE0,0010) shows that writing does not stop at the
		// pixel data.
		ds.putXX(0x7FE10010, "TRAILER");
		return DicomFiles.write(new File(dir, "mf16.dcm"), ds, tsx);
	}

	@Test
	void nativeToNativeChangesEncodingAndKeepsEverything() throws Exception {
		File src = multiFrame16(DicomFiles.IMPLICIT_LE);
		Dataset in = read(src), out = read(transcode(src, DicomFiles.EXPLICIT_LE));
		assertEquals(DicomFiles.EXPLICIT_LE, tsx(out));
		assertEquals(attrs(in), attrs(out));
		assertEquals("TRAILER", out.getString(0x7FE10010, 0));
		assertArrayEquals(pixels(in), pixels(out));
	}

	@Test
	void bigEndianToLittleEndianKeepsThe16BitSamples() throws Exception {
		File src = multiFrame16(DicomFiles.EXPLICIT_BE);
		Dataset in = read(src), out = read(transcode(src, DicomFiles.EXPLICIT_LE));
		assertEquals(DicomFiles.EXPLICIT_LE, tsx(out));
		assertArrayEquals(pixels(in), pixels(out));
	}

	@Test
	void nativeToRleAndBackIsLossless() throws Exception {
		File src = multiFrame16(DicomFiles.EXPLICIT_LE);
		File rle = transcode(src, RLE);
		Dataset in = read(src), enc = read(rle);
		assertEquals(RLE, tsx(enc));
		assertEquals(3, enc.get(Tags.PixelData).vm(), "offset table and one fragment per frame");
		assertEquals(attrs(in), attrs(enc));
		// first fragment: 2 segments, the first one the most significant bytes (1000.. -> 0x03),
		// each row of 7 packed as one replicate run
		byte[] b = Files.readAllBytes(rle.toPath());
		// Finds an item tag (FFFE,E000) with length 0, the empty Basic Offset Table; the first
		// match is taken, and -1 would make the wrap below throw. Its 8 bytes plus the first
		// fragment's 8-byte item header give the fragment data at bot + 16.
		int bot = indexOf(b, new byte[] { (byte) 0xFE, (byte) 0xFF, 0, (byte) 0xE0, 0, 0, 0, 0 });
		ByteBuffer frag = ByteBuffer.wrap(b, bot + 16, b.length - bot - 16).slice().order(ByteOrder.LITTLE_ENDIAN);
		// The RLE header is 16 little-endian ints (64 bytes): the segment count, two for the two
		// bytes of a 16-bit sample, then the segment offsets, the first right after the header.
		assertEquals(2, frag.getInt(0));
		assertEquals(64, frag.getInt(4));
		// Control byte -6 means 1 - (-6) = 7 copies of the next byte, one full row.
		assertEquals(-6, frag.get(64));
		assertEquals(3, frag.get(65));

		// Decoding back and matching the source pixels, XOR pattern included, shows the RLE round
		// trip is lossless.
		Dataset back = read(transcode(rle, DicomFiles.EXPLICIT_LE));
		assertEquals(DicomFiles.EXPLICIT_LE, tsx(back));
		assertEquals(attrs(in), attrs(back));
		assertArrayEquals(pixels(in), pixels(back));
	}

	private static int indexOf(byte[] b, byte[] what) {
		// The bound i + what.length <= b.length keeps the inner loop inside b.
		outer: for (int i = 0; i + what.length <= b.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (b[i + j] != what[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** RGB planar source: JPEG Baseline labels it YBR_FULL_422, decoding gives interleaved RGB. */
	@Test
	void jpegBaselineToNativeIsCloseAndRgb() throws Exception {
		// 15 x 21 gives n = 315 pixels and 945 sample bytes, an odd length.
		int rows = 15, cols = 21, n = rows * cols;
		Dataset ds = DicomFiles.dataset("RGB", rows, cols, 8);
		// Samples per Pixel 3, Photometric Interpretation RGB and Planar Configuration 1, that is
		// all red samples, then all green, then all blue.
		ds.putXX(0x00280002, "3");
		ds.putXX(0x00280004, "RGB");
		ds.putXX(0x00280006, "1");
		byte[] planar = new byte[n * 3], interleaved = new byte[n * 3];
		for (int i = 0; i < n; i++) {
			int x = i % cols, y = i / cols;
			// Values stay in 40..168, so the byte cast never wraps and the smooth gradient keeps
			// JPEG error small; i = 22 is x = 1, y = 1, giving {45, 66, 104} at planar 22, 337 and
			// 652 and at interleaved 66 to 68.
			int[] rgb = { 40 + x * 5, 60 + y * 6, 100 + 2 * x + 2 * y };
			for (int s = 0; s < 3; s++) {
				planar[s * n + i] = (byte) rgb[s];
				interleaved[i * 3 + s] = (byte) rgb[s];
			}
		}
		ds.putXX(Tags.PixelData, ByteBuffer.wrap(planar));
		File src = DicomFiles.write(new File(dir, "rgb.dcm"), ds, DicomFiles.EXPLICIT_LE);

		File jpegFile = transcode(src, JPEG);
		Dataset jpeg = read(jpegFile);
		assertEquals(JPEG, tsx(jpeg));
		assertEquals("YBR_FULL_422", jpeg.getString(0x00280004, 0));
		// Lossy Image Compression (0028,2110) is "01" and Planar Configuration becomes 0 on the
		// JPEG file.
		assertEquals("01", jpeg.getString(0x00282110, 0));
		assertEquals(Integer.valueOf(0), jpeg.getInteger(0x00280006));

		Dataset back = read(transcode(jpegFile, DicomFiles.EXPLICIT_LE));
		assertEquals("RGB", back.getString(0x00280004, 0));
		// These three attributes differ from the source after the lossy round trip, so both sides
		// drop them.
		String[] changed = { "(0028,0004)", "(0028,0006)", "(0028,2110)" };
		assertEquals(attrs(read(src), changed), attrs(back, changed));
		byte[] px = pixels(back);
		// 945 bytes are padded to an even 946; the loop below checks only the first 945.
		assertEquals(n * 3 + 1, px.length, "odd length padded");
		for (int i = 0; i < n * 3; i++) {
			// Each decoded sample may differ by up to 16 from its source value.
			assertEquals(interleaved[i] & 0xFF, px[i] & 0xFF, 16, "sample " + i);
		}
	}

	/** Without pixel data no compression is offered: the default implicit VR LE is taken. */
	@Test
	void noPixelDataWritesTheDatasetOnly() throws Exception {
		Dataset ds = DicomFiles.dataset("NOPIX", 4, 4, 8);
		ds.remove(Tags.PixelData);
		File src = DicomFiles.write(new File(dir, "nopix.dcm"), ds, DicomFiles.EXPLICIT_LE);
		// Even with RLE asked for, a dataset without pixel data is written in implicit VR little
		// endian.
		Dataset out = read(transcode(src, RLE));
		assertEquals(DicomFiles.IMPLICIT_LE, tsx(out));
		assertNull(out.get(Tags.PixelData));
		assertEquals(attrs(read(src)), attrs(out));
	}

	/** A list naming the source syntax keeps it: the fragments are copied as they are. */
	@Test
	void listWithSourceSyntaxKeepsIt() throws Exception {
		File rle = transcode(multiFrame16(DicomFiles.EXPLICIT_LE), RLE);
		File out = transcode(rle, DicomFiles.EXPLICIT_LE + "," + RLE);
		assertEquals(RLE, tsx(read(out)));
		// Whole files are compared, meta information included, so every header byte and fragment
		// must come out unchanged.
		assertArrayEquals(Files.readAllBytes(rle.toPath()), Files.readAllBytes(out.toPath()));
	}

	@Test
	void unsupportedCodecCasesThrowNamingThem() throws Exception {
		// JPEG Baseline takes 8 bits only
		File src16 = multiFrame16(DicomFiles.EXPLICIT_LE);
		IOException e = assertThrows(IOException.class, () -> transcode(src16, JPEG));
		assertTrue(e.getMessage().contains("16 bit"), e.getMessage());
		// encapsulated data of a syntax without own decoder
		Dataset rle = read(transcode(src16, RLE));
		String lossless = "1.2.840.10008.1.2.4.70";
		// The RLE fragments are written under the JPEG Lossless UID, so writeTo meets encapsulated
		// data it cannot decode and must name that UID.
		File other = DicomFiles.write(new File(dir, "jpegll.dcm"), rle, lossless);
		e = assertThrows(IOException.class, () -> transcode(other, DicomFiles.EXPLICIT_LE));
		assertTrue(e.getMessage().contains(lossless), e.getMessage());
	}

	/**
	 * An instance of a location reads from its .flush file while the writer FLCache registered for
	 * that location holds it as written, and from the plain file once it is flushed.
	 */
	@Test
	void writeToLocationReadsTheFlushFileWhileItsWriterHoldsIt() throws Exception {
		ArchiveLogMessage log = new ArchiveLogMessage(new Action("test"), "DatasetWriterTest");
		FileLocationDto fl = new FileLocationDto();
		fl.setDtoValueFast(2, "FL1");
		fl.setDtoValueFast(3, "localhost");
		fl.setDtoValueFast(4, dir.getPath());
		fl.setDtoValueFast(5, "series1");
		// The directory must exist before the writer is registered and the instance file written
		// into it.
		fl.toDir().mkdirs();
		File srcFile = DicomFiles.create(new File(dir, "src.dcm"), "W1", 2, 2, 8, DicomFiles.EXPLICIT_LE);
		// The order matters: register the location's writer, start the instance, write and free
		// the file, then end it.
		FLCacheInstanceWriter cache = FLCache.getWriter(fl.toDir(), fl, log, false);
		cache.startInstanceWrite("1.2.3", null, log);
		FLWriter w = new FLWriter(fl.toFile("1.2.3"), log);
		w.openFile(log).write(Files.readAllBytes(srcFile.toPath()));
		w.free(log);
		cache.endInstanceWrite("1.2.3", "00ff", log);
		// No plain 1.2.3 exists yet, so the first writeTo can succeed only by reading 1.2.3.flush.
		assertArrayEquals(new String[] { "1.2.3.flush" }, fl.toDir().list((d, n) -> n.startsWith("1.2.3")));
		assertSameInstance(srcFile, writeTo(fl));
		// the flusher renames the file; the last release removes the writer
		InstanceDto inst = new InstanceDto();
		inst.setSopInstanceUID("1.2.3");
		inst.setFlList("FL1");
		// reOrgInstances with suffixes ".flush" and "" renames the file; after release no writer
		// is registered, so the second writeTo reads the plain file.
		cache.reOrgInstances(log, new ArrayList<InstanceDto>(List.of(inst)), false, ".flush", "");
		FLCache.release(cache, log);
		assertNull(FLCacheInstanceWriter.getFLCacheInstanceWriterFor(fl.getFileLocationTmpHolderID()));
		assertSameInstance(srcFile, writeTo(fl));
	}

	private File writeTo(FileLocationDto fl) throws Exception {
		File out = new File(dir, "out.dcm");
		// Each call overwrites out.dcm, and try-with-resources closes the stream before it is read
		// back.
		try (java.io.FileOutputStream o = new java.io.FileOutputStream(out)) {
			new DatasetWriter(false, false, true).writeTo(fl, o, "1.2.3", DicomFiles.EXPLICIT_LE);
		}
		return out;
	}

	private static void assertSameInstance(File expected, File actual) throws Exception {
		// attrs drops the meta group, so this ignores the output's transfer syntax and compares
		// the dataset and the native pixels only.
		assertEquals(attrs(read(expected)), attrs(read(actual)));
		assertArrayEquals(pixels(read(expected)), pixels(read(actual)));
	}
}
