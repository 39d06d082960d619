/*
 * Holds the constants shared with CompressCmdImg and decodes encapsulated pixel data. The
 * constructor derives the frame geometry from the dataset, checks the transfer syntax, and updates
 * the planar configuration and, for JPEG colour, the photometric interpretation to describe the
 * output. decompress walks the item headers with the DcmParser, reads each fragment from the
 * parser's image input stream, decodes it into one reused frame buffer and writes whole frames.
 * The parser's next header must be the Basic Offset Table item.
 */
package com.melvitro.dcm.codec;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmParser;
import org.dcm4che.dict.Tags;

/**
 * Decodes encapsulated pixel data (RLE Lossless, JPEG Baseline) straight from the parser's stream
 * into native pixels, frame by frame. Colour frames come out interleaved (PlanarConfiguration 0);
 * JPEG colour frames come out as RGB.
 */
public class DecompressCmd {

	static final String	RLE						= "1.2.840.10008.1.2.5";
	static final String	JPEG_BASELINE			= "1.2.840.10008.1.2.4.50";

	static final int	SAMPLES_PER_PIXEL		= 0x00280002;
	static final int	PHOTOMETRIC				= 0x00280004;
	static final int	PLANAR_CONFIGURATION	= 0x00280006;
	static final int	NUMBER_OF_FRAMES		= 0x00280008;
	static final int	ROWS					= 0x00280010;
	static final int	COLUMNS					= 0x00280011;
	static final int	BITS_ALLOCATED			= 0x00280100;
	static final int	LOSSY_COMPRESSION		= 0x00282110;

	private final DcmParser	parser;
	private final boolean	rle;
	private final int		pixels, samples, bytes, frames;

	public DecompressCmd(Dataset ds, String tsUid, DcmParser parser) throws IOException {
		this.parser = parser;
		rle = RLE.equals(tsUid);
		if (!rle && !JPEG_BASELINE.equals(tsUid)) {
			throw new IOException("DecompressCmd: unsupported transfer syntax " + tsUid);
		}
		// pixels is the pixel count of one frame; a dataset without rows or columns gives 0.
		pixels = intOf(ds, ROWS, 0) * intOf(ds, COLUMNS, 0);
		samples = intOf(ds, SAMPLES_PER_PIXEL, 1);
		bytes = (intOf(ds, BITS_ALLOCATED, 8) + 7) / 8;
		frames = intOf(ds, NUMBER_OF_FRAMES, 1);
		if (!rle && bytes != 1) {
			throw new IOException("DecompressCmd: JPEG Baseline needs 8 bits allocated");
		}
		if (samples > 1) {
			ds.putXX(PLANAR_CONFIGURATION, "0");
			if (!rle) {
				ds.putXX(PHOTOMETRIC, "RGB");
			}
		}
	}

	static int intOf(Dataset ds, int tag, int def) {
		Integer i = ds.getInteger(tag);
		// An absent tag yields the default, so a dataset without NumberOfFrames counts as one
		// frame.
		return i == null ? def : i.intValue();
	}

	/** The native length of all frames; it may be odd. */
	public int getPixelDataLength() {
		// 3 rows x 3 columns, 1 sample, 8 bits and 1 frame give 9 bytes.
		return pixels * samples * bytes * frames;
	}

	/**
	 * Reads the fragments up to and including the sequence delimiter and writes exactly
	 * getPixelDataLength() bytes.
	 */
	public void decompress(ByteOrder order, OutputStream out) throws IOException {
		ImageInputStream in = parser.getImageInputStream();
		byte[] frame = new byte[pixels * samples * bytes];
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		parser.parseHeader();
		// The offset table's bytes are read and thrown away; frames are found by walking the
		// items.
		in.readFully(new byte[parser.getReadLength()]); // Basic Offset Table
		int done = 0;
		// The loop ends at the first header that is not an Item, which is the sequence delimiter,
		// so that header is consumed too.
		for (parser.parseHeader(); parser.getReadTag() == Tags.Item; parser.parseHeader()) {
			byte[] frag = new byte[parser.getReadLength()];
			in.readFully(frag);
			if (rle) {
				decodeRle(frag, frame, order == ByteOrder.BIG_ENDIAN);
			} else {
				// a JPEG frame may span fragments; it ends with EOI (FFD9), maybe followed by a pad
				jpeg.write(frag);
				// Fragments are collected until one ends with EOI; only then is the frame decoded.
				if (!endsWithEoi(frag)) {
					continue;
				}
				decodeJpeg(jpeg.toByteArray(), frame);
				jpeg.reset();
			}
			// The count is checked before writing, so an extra frame throws without reaching the
			// output.
			if (++done > frames) {
				throw new IOException("DecompressCmd: more than " + frames + " frames");
			}
			out.write(frame);
		}
		// Fewer frames than announced also throw, after the frames found have been written.
		if (done != frames) {
			throw new IOException("DecompressCmd: " + done + " of " + frames + " frames found");
		}
	}

	private static boolean endsWithEoi(byte[] b) {
		// Checks the last two positions, allowing for one pad byte: for a length of 10 it tests
		// bytes 8-9, then bytes 7-8.
		for (int i = b.length - 1; i > 0 && i >= b.length - 2; i--) {
			if (b[i - 1] == (byte) 0xFF && b[i] == (byte) 0xD9) {
				return true;
			}
		}
		return false;
	}

	/** Segments hold the bytes of each sample from the most significant down. */
	private void decodeRle(byte[] frag, byte[] frame, boolean bigEndian) throws IOException {
		ByteBuffer h = ByteBuffer.wrap(frag).order(ByteOrder.LITTLE_ENDIAN);
		int nseg = h.getInt(0);
		// The header's segment count must equal samples times bytes, since each byte plane has
		// exactly one segment.
		if (nseg != samples * bytes) {
			throw new IOException("DecompressCmd: " + nseg + " RLE segments, expected " + samples * bytes);
		}
		for (int s = 0; s < nseg; s++) {
			int pos = h.getInt(4 + 4 * s);
			// A segment ends where the next one starts; the last one runs to the end of the
			// fragment.
			int end = s + 1 < nseg ? h.getInt(8 + 4 * s) : frag.length;
			// With interleaved output, the byte sits at its sample's position plus its byte order:
			// for 16-bit little-endian RGB, segment 3 (sample 1, high byte) gives 2+1 = 3.
			int off = (s / bytes) * bytes + (bigEndian ? s % bytes : bytes - 1 - s % bytes);
			int step = samples * bytes;
			int p = 0;
			while (p < pixels && pos < end) {
				// The control byte is signed: 0..127 copies n+1 literal bytes, -1..-127 repeats
				// the next byte 1-n times, and -128 is skipped.
				int n = frag[pos++];
				if (n >= 0) {
					for (; n >= 0 && p < pixels; n--) {
						frame[p++ * step + off] = frag[pos++];
					}
				} else if (n != -128) {
					byte b = frag[pos++];
					for (; n <= 0 && p < pixels; n++) {
						frame[p++ * step + off] = b;
					}
				}
			}
			// A segment that ends before filling every pixel throws; extra bytes after the last
			// pixel are ignored.
			if (p < pixels) {
				throw new IOException("DecompressCmd: RLE segment " + s + " too short");
			}
		}
	}

	private void decodeJpeg(byte[] data, byte[] frame) throws IOException {
		ImageReader reader = ImageIO.getImageReadersByFormatName("jpeg").next();
		try {
			reader.setInput(new MemoryCacheImageInputStream(new ByteArrayInputStream(data)));
			BufferedImage img = reader.read(0);
			// getPixels returns the samples pixel by pixel, band by band, so the count must equal
			// the frame buffer size.
			int[] px = img.getRaster().getPixels(0, 0, img.getWidth(), img.getHeight(), (int[]) null);
			if (px.length != frame.length) {
				throw new IOException("DecompressCmd: JPEG frame has " + px.length + " samples, expected " + frame.length);
			}
			for (int i = 0; i < px.length; i++) {
				// The cast keeps the low 8 bits of each sample.
				frame[i] = (byte) px[i];
			}
		} finally {
			reader.dispose();
		}
	}
}
