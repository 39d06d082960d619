// Stand-in for the DICOM toolkit's org.dcm4che.data.DcmElement (not served by any registry), written from its
// callers: one attribute of a Dataset, a value, a sequence of items or encapsulated pixel fragments.
package org.dcm4che.data;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.dcm4che.dict.Tags;
import org.dcm4che.dict.VRs;

public class DcmElement {

	static final byte[] EMPTY = new byte[0];

	final int tag;
	int vr;
	/** Text in its encoded form; binary numbers little endian. */
	byte[] value = EMPTY;
	ArrayList<Dataset> items;
	ArrayList<byte[]> frags;
	/** The dataset holding this element, which gives the character set. */
	final Dataset owner;

	DcmElement(int tag, int vr, Dataset owner) {
		this.tag = tag;
		this.vr = vr;
		this.owner = owner;
		if (vr == VRs.SQ) items = new ArrayList<Dataset>();
	}

	/** Item count for a sequence, number of values otherwise, 0 when empty. */
	public int vm() {
		if (items != null) return items.size();
		if (frags != null) return frags.size();
		if (VRs.isText(vr) || isNumber()) return strings().length;
		return value.length > 0 ? 1 : 0;
	}

	/**
	 * The cs argument is ignored in this stub, and text is counted with the owning dataset's
	 * character set; the library's vm(SpecificCharacterSet) decodes text values with the character
	 * set it is given.
	 */
	public int vm(SpecificCharacterSet cs) {
		return vm();
	}

	public boolean isEmpty() {
		return vm() == 0;
	}

	/** The live item, or null when out of range or not a sequence. */
	public Dataset getItem(int index) {
		return items != null && index >= 0 && index < items.size() ? items.get(index) : null;
	}

	/** Appends an empty item and returns it; it takes the character set of the enclosing datasets. */
	public Dataset addNewItem() {
		if (items == null) {
			items = new ArrayList<Dataset>();
			vr = VRs.SQ;
		}
		Dataset item = new Dataset(owner);
		items.add(item);
		return item;
	}

	boolean isNumber() {
		return vr == VRs.US || vr == VRs.SS || vr == VRs.UL || vr == VRs.SL || vr == VRs.FL || vr == VRs.FD || vr == VRs.AT;
	}

	private int size() {
		return vr == VRs.AT ? 4 : VRs.unit(vr);
	}

	private Charset charset() {
		return VRs.usesCharset(vr) ? owner.charset() : StandardCharsets.ISO_8859_1;
	}

	/** All values, decoded and without padding; split at backslashes except for LT, ST, UT and UR. */
	String[] strings() {
		if (items != null || frags != null) return new String[0];
		if (VRs.isText(vr)) {
			String s = new String(value, charset());
			if (s.isEmpty()) return new String[0];
			String[] v = VRs.isSingleText(vr) ? new String[] { s } : s.split("\\\\", -1);
			for (int i = 0; i < v.length; i++)
				v[i] = VRs.isSingleText(vr) ? v[i].replaceAll("[ \0]+$", "") : v[i].replaceAll("^ +|[ \0]+$", "");
			return v;
		}
		if (!isNumber()) return new String[0];
		String[] v = new String[value.length / size()];
		ByteBuffer b = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0, o = 0; i < v.length; i++, o += size()) {
			switch (vr) {
			case VRs.US: v[i] = "" + (b.getShort(o) & 0xFFFF); break;
			case VRs.SS: v[i] = "" + b.getShort(o); break;
			case VRs.UL: v[i] = "" + (b.getInt(o) & 0xFFFFFFFFL); break;
			case VRs.SL: v[i] = "" + b.getInt(o); break;
			case VRs.FL: v[i] = "" + b.getFloat(o); break;
			case VRs.FD: v[i] = "" + b.getDouble(o); break;
			default: v[i] = String.format("%04X%04X", b.getShort(o) & 0xFFFF, b.getShort(o + 2) & 0xFFFF);
			}
		}
		return v;
	}

	Integer integer(String s) {
		if (s == null || s.isEmpty()) return null;
		if (vr == VRs.AT) return Integer.parseUnsignedInt(s, 16);
		if (vr == VRs.FL || vr == VRs.FD) return (int) Double.parseDouble(s);
		return (int) Long.parseLong(s.trim());
	}

	/** The value of a string for this VR: numbers and tags in binary for binary VRs, text encoded otherwise. */
	byte[] encode(String s) {
		if (!isNumber()) return s.getBytes(charset());
		if (s.isEmpty()) return EMPTY;
		String[] v = s.split("\\\\");
		ByteBuffer b = ByteBuffer.allocate(v.length * size()).order(ByteOrder.LITTLE_ENDIAN);
		for (String x : v) {
			x = x.trim();
			switch (vr) {
			case VRs.US: case VRs.SS: b.putShort((short) Integer.parseInt(x)); break;
			case VRs.UL: case VRs.SL: b.putInt((int) Long.parseLong(x)); break;
			case VRs.FL: b.putFloat(Float.parseFloat(x)); break;
			case VRs.FD: b.putDouble(Double.parseDouble(x)); break;
			default: int t = Integer.parseUnsignedInt(x, 16); b.putShort((short) (t >>> 16)).putShort((short) t);
			}
		}
		return b.array();
	}

	/** Reverses each unit of unit bytes in place (little to big endian and back). */
	static byte[] swap(byte[] v, int unit) {
		for (int o = 0; unit > 1 && o + unit <= v.length; o += unit)
			for (int i = 0; i < unit / 2; i++) {
				byte t = v[o + i];
				v[o + i] = v[o + unit - 1 - i];
				v[o + unit - 1 - i] = t;
			}
		return v;
	}

	/** Sequences and encapsulated pixel data are written with undefined lengths; odd values are padded. */
	void write(OutputStream out, DcmEncodeParam enc) throws IOException {
		if (items != null) {
			Dataset.header(out, enc, tag, VRs.SQ, -1);
			for (Dataset item : items) {
				Dataset.header(out, enc, Tags.Item, VRs.NONE, -1);
				item.write(out, enc, false);
				Dataset.header(out, enc, Tags.ItemDelimitationItem, VRs.NONE, 0);
			}
			Dataset.header(out, enc, Tags.SeqDelimitationItem, VRs.NONE, 0);
		} else if (frags != null) {
			Dataset.header(out, enc, tag, VRs.OB, -1);
			for (byte[] f : frags) {
				Dataset.header(out, enc, Tags.Item, VRs.NONE, (f.length + 1) & ~1);
				out.write(f);
				if ((f.length & 1) != 0) out.write(0);
			}
			Dataset.header(out, enc, Tags.SeqDelimitationItem, VRs.NONE, 0);
		} else {
			Dataset.header(out, enc, tag, vr, (value.length + 1) & ~1);
			out.write(enc.byteOrder == ByteOrder.BIG_ENDIAN ? swap(value.clone(), VRs.unit(vr)) : value);
			if ((value.length & 1) != 0) out.write(VRs.isText(vr) && vr != VRs.UI ? ' ' : 0);
		}
	}

	/** The value for a dump line, at most vallen characters; bytes in hex. */
	String dumpValue(int vallen) {
		if (items != null) return items.size() + " items";
		if (frags != null) return frags.size() + " fragments";
		StringBuilder sb = new StringBuilder();
		if (VRs.isText(vr) || isNumber()) {
			sb.append(String.join("\\", strings()));
		} else {
			for (int i = 0; i < value.length && sb.length() < vallen; i++)
				sb.append(i > 0 ? "\\" : "").append(String.format("%02X", value[i]));
		}
		return sb.length() > vallen ? sb.substring(0, vallen) : sb.toString();
	}
}
