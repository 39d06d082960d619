/*
 * Compresses native pixel frames into encapsulated pixel data. The constructor reads the image
 * geometry from the dataset, checks the target transfer syntax, and rewrites the photometric,
 * lossy and planar attributes to describe the output, so it must be given the dataset that will be
 * written with the fragments. compress then reads each frame from the stream and writes it as one
 * item. RLE frames are packed with packBits for each row of each byte plane; JPEG frames are
 * encoded through Image I/O.
 */
package com.melvitro.dcm.codec;

import static com.melvitro.dcm.codec.DecompressCmd.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.dcm4che.data.Dataset;

/**
 * Encodes native pixel data read from a stream into RLE Lossless or JPEG Baseline fragments, one
 * per frame, after an empty Basic Offset Table item.
 */
public class CompressCmdImg {

	private static final String	JPEG_META	= "javax_imageio_jpeg_image_1.0";

	/**
	 * planar is true only for multi-sample images whose planar configuration is 1.
	 */
	private final boolean		rle, planar;
	private final int			rows, cols, samples, bytes, frames;

	public CompressCmdImg(Dataset ds, String tsUid) throws IOException {
		rle = RLE.equals(tsUid);
		if (!rle && !JPEG_BASELINE.equals(tsUid)) {
			throw new IOException("CompressCmdImg: unsupported transfer syntax " + tsUid);
		}
		rows = intOf(ds, ROWS, 0);
		cols = intOf(ds, COLUMNS, 0);
		samples = intOf(ds, SAMPLES_PER_PIXEL, 1);
		// Bits are rounded up to whole bytes per sample: 12 bits gives 2.
		bytes = (intOf(ds, BITS_ALLOCATED, 8) + 7) / 8;
		frames = intOf(ds, NUMBER_OF_FRAMES, 1);
		planar = samples > 1 && intOf(ds, PLANAR_CONFIGURATION, 0) == 1;
		if (!rle) {
			String pi = ds.getString(PHOTOMETRIC, 0);
			// Only 8-bit images are accepted, either one MONOCHROME sample or three RGB samples.
			if (bytes != 1 || !(samples == 1 && pi != null && pi.startsWith("MONOCHROME")
					|| samples == 3 && "RGB".equals(pi))) {
				throw new IOException("CompressCmdImg: JPEG Baseline takes 8-bit grayscale or RGB, not "
						+ samples + " x " + bytes * 8 + " bit " + pi);
			}
			if (samples == 3) {
				// The photometric value matches the 4:2:2 chroma subsampling set in encodeJpeg.
				ds.putXX(PHOTOMETRIC, "YBR_FULL_422");
			}
			ds.putXX(LOSSY_COMPRESSION, "01");
		}
		if (samples > 1) {
			ds.putXX(PLANAR_CONFIGURATION, "0");
		}
	}

	/** Returns the number of source bytes read: every frame, without the pad byte. */
	public int compress(ByteOrder srcOrder, ImageInputStream in, OutputStream out) throws IOException {
		// One buffer is reused for every frame; 512 x 512 pixels with 1 sample of 2 bytes gives
		// 524,288 bytes.
		byte[] frame = new byte[rows * cols * samples * bytes];
		// The Basic Offset Table goes first, as an empty item.
		writeItem(out, new byte[0]);
		for (int f = 0; f < frames; f++) {
			in.readFully(frame);
			writeItem(out, rle ? encodeRle(frame, srcOrder == ByteOrder.BIG_ENDIAN) : encodeJpeg(frame));
		}
		return frame.length * frames;
	}

	private static void writeItem(OutputStream out, byte[] b) throws IOException {
		// The length is rounded up to even, so 5 becomes 6 and one zero pad byte follows the data;
		// the header is the item tag (FFFE,E000) in little endian followed by that length.
		int len = b.length, even = (len + 1) & ~1;
		ByteBuffer h = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
		out.write(h.putShort((short) 0xFFFE).putShort((short) 0xE000).putInt(even).array());
		out.write(b, 0, len);
		if (even != len) {
			out.write(0);
		}
	}

	/** Index of a sample's first byte in the source frame. */
	private int index(int p, int s) {
		// Interleaved sources store pixel by pixel and planar sources store plane by plane; for
		// interleaved 8-bit RGB, pixel 10 sample 2 is at (10*3+2)*1 = 32.
		return (planar ? s * rows * cols + p : p * samples + s) * bytes;
	}

	/** One segment per byte plane, most significant first; each row is packed separately. */
	private byte[] encodeRle(byte[] frame, boolean bigEndian) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int nseg = samples * bytes;
		// The 64-byte header holds the segment count and up to 15 offsets; it is written now as a
		// placeholder and filled in as each segment starts.
		ByteBuffer h = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN).putInt(nseg);
		out.write(h.array(), 0, 64);
		byte[] row = new byte[cols];
		for (int s = 0; s < nseg; s++) {
			// A segment's offset is the output size before its data, so the first offset is 64.
			h.putInt(4 + 4 * s, out.size());
			// Segments run from the most significant byte down; in a little-endian source that
			// byte is last, so with 2 bytes, segment 0 reads offset 1.
			int off = bigEndian ? s % bytes : bytes - 1 - s % bytes;
			for (int y = 0; y < rows; y++) {
				for (int x = 0; x < cols; x++) {
					// s / bytes is the sample number the segment belongs to.
					row[x] = frame[index(y * cols + x, s / bytes) + off];
				}
				packBits(row, out);
			}
			// Each segment is padded to an even length, so every offset stays even.
			if ((out.size() & 1) != 0) {
				out.write(0);
			}
		}
		byte[] all = out.toByteArray();
		// The filled header overwrites the placeholder at the start of the output.
		System.arraycopy(h.array(), 0, all, 0, 64);
		return all;
	}

	private static void packBits(byte[] row, ByteArrayOutputStream out) {
		int n = row.length;
		for (int i = 0; i < n;) {
			int run = 1;
			while (i + run < n && run < 128 && row[i + run] == row[i]) {
				run++;
			}
			// A run of 2 to 128 equal bytes is written as 1-run followed by the byte, so 5 equal
			// bytes give -4 and the byte.
			if (run > 1) {
				out.write(1 - run);
				out.write(row[i]);
				i += run;
			} else {
				int j = i + 1;
				// A literal stops at 128 bytes or just before two equal bytes, so those two can
				// start a run.
				while (j < n && j - i < 128 && !(j + 1 < n && row[j] == row[j + 1])) {
					j++;
				}
				// The literal count byte is length minus one, so 1 to 128 bytes are written as 0
				// to 127.
				out.write(j - i - 1);
				out.write(row, i, j - i);
				i = j;
			}
		}
	}

	/** Colour frames are written as YCbCr with 4:2:2 subsampling. */
	private byte[] encodeJpeg(byte[] frame) throws IOException {
		// setPixels takes the samples in band order, and the bands of TYPE_3BYTE_BGR are red,
		// green, blue, so RGB triples go in as they are.
		BufferedImage img = new BufferedImage(cols, rows,
				samples == 3 ? BufferedImage.TYPE_3BYTE_BGR : BufferedImage.TYPE_BYTE_GRAY);
		int[] px = new int[rows * cols * samples];
		for (int p = 0; p < rows * cols; p++) {
			for (int s = 0; s < samples; s++) {
				// index() converts planar sources to the interleaved order that setPixels expects.
				px[p * samples + s] = frame[index(p, s)] & 0xFF;
			}
		}
		img.getRaster().setPixels(0, 0, cols, rows, px);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The first registered JPEG writer is used; if there is none, next() throws.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		try (ImageOutputStream ios = new MemoryCacheImageOutputStream(out)) {
			writer.setOutput(ios);
			IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(img), null);
			if (samples == 3) {
				IIOMetadataNode tree = (IIOMetadataNode) meta.getAsTree(JPEG_META);
				// The first component is luma; sampling factors of 2 horizontal and 1 vertical
				// halve the chroma horizontally only.
				IIOMetadataNode y = (IIOMetadataNode) tree.getElementsByTagName("componentSpec").item(0);
				y.setAttribute("HsamplingFactor", "2");
				y.setAttribute("VsamplingFactor", "1");
				meta.setFromTree(JPEG_META, tree);
			}
			writer.write(new IIOImage(img, null, meta));
		} finally {
			// The writer is disposed even when encoding fails.
			writer.dispose();
		}
		return out.toByteArray();
	}
}
