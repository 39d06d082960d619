// Stand-in for the DICOM toolkit's org.dcm4che.data.DcmParser (not served by any registry), written from its
// callers: reads Part 10 files and raw datasets into a Dataset through its DcmHandler. It reads no byte ahead
// of what it parses (format detection and meta group look-ahead use mark/reset) and never closes the stream.
package org.dcm4che.data;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.imageio.stream.ImageInputStream;

import org.dcm4che.dict.Tags;
import org.dcm4che.dict.VRMap;
import org.dcm4che.dict.VRs;

public class DcmParser {

	private final InputStream in;
	private final ImageInputStream iis;
	private DcmHandler handler;
	private DcmDecodeParam param = DcmEncodeParam.valueOf(DcmEncodeParam.IVR_LE);
	private final byte[] hb = new byte[8];
	private long pos;
	private int readTag, readVR, readLength;

	DcmParser(InputStream in, ImageInputStream iis) {
		this.in = in;
		this.iis = iis;
	}

	private int read(byte[] b, int off, int len) throws IOException {
		int n = iis != null ? iis.read(b, off, len) : in.read(b, off, len);
		if (n > 0) pos += n;
		return n;
	}

	/** Reads len bytes; false only at end of stream before the first byte when eofOk. */
	private boolean readFully(byte[] b, int len, boolean eofOk) throws IOException {
		for (int n = 0, r; n < len; n += r) {
			r = read(b, n, len - n);
			if (r < 0) {
				if (n == 0 && eofOk) return false;
				throw new EOFException();
			}
		}
		return true;
	}

	/** Reads up to len bytes and puts the stream back where it was. */
	private int peek(byte[] b, int len) throws IOException {
		long p = pos;
		if (iis != null) iis.mark();
		else in.mark(len);
		int n = 0;
		for (int r; n < len && (r = read(b, n, len - n)) > 0;)
			n += r;
		if (iis != null) iis.reset();
		else in.reset();
		pos = p;
		return n;
	}

	/**
	 * DICOM_FILE for preamble + DICM; a raw dataset in explicit VR LE or BE or implicit VR LE by its first
	 * header; null when not recognised. Consumes nothing.
	 */
	public FileFormat detectFileFormat() throws IOException {
		byte[] b = new byte[132];
		int n = peek(b, 132);
		if (n == 132 && "DICM".equals(new String(b, 128, 4, StandardCharsets.US_ASCII))) return FileFormat.DICOM_FILE;
		if (n < 8) return null;
		int le = (b[0] & 0xFF) | (b[1] & 0xFF) << 8, be = (b[0] & 0xFF) << 8 | (b[1] & 0xFF);
		if (VRs.valueOf(new String(b, 4, 2, StandardCharsets.ISO_8859_1)) != -1)
			return le <= be ? FileFormat.EVR_LE : FileFormat.EVR_BE;
		int len = ByteBuffer.wrap(b, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
		return le > 0 && le < 0x100 && (len == -1 || len >= 0 && len < 0x10000) ? FileFormat.IVR_LE : null;
	}

	public void setDcmHandler(DcmHandler handler) {
		this.handler = handler;
	}

	/**
	 * Reads the preamble, DICM and the meta group (explicit VR LE) into the FileMetaInfo, then the dataset in
	 * the meta group's transfer syntax until end of stream or a top-level tag >= stopTag (unsigned, -1 reads
	 * all). At the stop the header is read (getReadTag, getReadLength) but neither its value nor the element.
	 */
	public FileFormat parseDcmFile(FileFormat format, int stopTag) throws IOException {
		String ts = format.tsUID;
		if (ts == null) {
			byte[] b = new byte[132];
			readFully(b, 132, false);
			if (!"DICM".equals(new String(b, 128, 4, StandardCharsets.US_ASCII)))
				throw new IOException("not a DICOM file: no DICM prefix");
			FileMetaInfo fmi = handler.fileMetaInfo();
			param = DcmEncodeParam.valueOf(DcmEncodeParam.EVR_LE);
			while (peek(b, 2) == 2 && b[0] == 2 && b[1] == 0) {
				header(false);
				fmi.add(value(fmi));
			}
			ts = fmi.getTransferSyntaxUID();
			if (ts == null) ts = DcmEncodeParam.IVR_LE;
		}
		// A deflated transfer syntax is parsed here as if it were plain explicit VR LE, whereas
		// the library's parser inflates a deflated dataset before reading it.
		parseDataset(DcmEncodeParam.valueOf(ts), stopTag);
		return format;
	}

	/** Continues at the current stream position on the top level, adding to the same dataset. */
	public void parseDataset(DcmDecodeParam param, int stopTag) throws IOException {
		this.param = param;
		while (header(true)) {
			if (Integer.compareUnsigned(readTag, stopTag) >= 0) return;
			handler.element(value(handler.dataset()));
		}
	}

	/** Reads one header, not its value. */
	public int parseHeader() throws IOException {
		header(false);
		return readTag;
	}

	private boolean header(boolean eofOk) throws IOException {
		if (!readFully(hb, 4, eofOk)) return false;
		ByteBuffer b = ByteBuffer.wrap(hb).order(param.byteOrder);
		readTag = (b.getShort(0) & 0xFFFF) << 16 | (b.getShort(2) & 0xFFFF);
		readFully(hb, 4, false);
		if (readTag >>> 16 == 0xFFFE || !param.explicitVR) {
			readVR = readTag >>> 16 == 0xFFFE ? VRs.NONE : VRMap.DEFAULT.lookup(readTag);
			readLength = b.getInt(0);
		} else {
			readVR = (hb[0] & 0xFF) << 8 | (hb[1] & 0xFF);
			if (VRs.isShortLength(readVR)) {
				readLength = b.getShort(2) & 0xFFFF;
			} else {
				readFully(hb, 4, false);
				readLength = b.getInt(0);
			}
		}
		return true;
	}

	private byte[] bytes(int len) throws IOException {
		byte[] v = new byte[len];
		readFully(v, len, false);
		return v;
	}

	/**
	 * The value of the header just read. Undefined lengths (other than encapsulated pixel data) and SQ
	 * give sequences; UN sequences are read in implicit VR LE.
	 */
	private DcmElement value(Dataset owner) throws IOException {
		int tag = readTag, vr = readVR, len = readLength;
		DcmElement e = new DcmElement(tag, vr, owner);
		if (len == -1 && tag == Tags.PixelData) {
			e.frags = new ArrayList<byte[]>();
			while (header(false) && readTag == Tags.Item)
				e.frags.add(bytes(readLength));
		} else if (vr == VRs.SQ || len == -1) {
			DcmDecodeParam saved = param;
			if (vr == VRs.UN) param = DcmEncodeParam.valueOf(DcmEncodeParam.IVR_LE);
			e.vr = VRs.SQ;
			if (e.items == null) e.items = new ArrayList<Dataset>();
			long end = pos + (len & 0xFFFFFFFFL);
			while ((len == -1 || pos < end) && header(false) && readTag != Tags.SeqDelimitationItem) {
				if (readTag != Tags.Item) throw new IOException(String.format("item expected in (%08X)", tag));
				items(e.addNewItem(), readLength);
			}
			param = saved;
		} else {
			e.value = bytes(len);
			if (param.byteOrder == ByteOrder.BIG_ENDIAN) DcmElement.swap(e.value, VRs.unit(vr));
		}
		return e;
	}

	private void items(Dataset item, int len) throws IOException {
		long end = pos + (len & 0xFFFFFFFFL);
		while ((len == -1 || pos < end) && header(false) && readTag != Tags.ItemDelimitationItem)
			item.add(value(item));
	}

	public int getReadTag() {
		return readTag;
	}

	/** -1 for an undefined length. */
	public int getReadLength() {
		return readLength;
	}

	/** The encoding of the dataset (from the meta group's transfer syntax). */
	public DcmDecodeParam getDcmDecodeParam() {
		return param;
	}

	/** The stream given to the factory, or null for an InputStream parser. */
	public ImageInputStream getImageInputStream() {
		return iis;
	}
}
