// Stand-in for the DICOM toolkit's org.dcm4che.data.Dataset (not served by any registry), written from its
// callers: the attributes of a DICOM dataset or sequence item, their values, and writing and dumping them.
package org.dcm4che.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.dcm4che.dict.Tags;
import org.dcm4che.dict.VRMap;
import org.dcm4che.dict.VRs;

/**
 * Dataset is a concrete class in this stub, while in dcm4che 1.x it is an interface whose
 * instances come from DcmObjectFactory.
 */
public class Dataset {

	private static final String IMPL_CLASS_UID = "2.25.163409247161582301745136312180497264305";
	private static final DcmEncodeParam META = DcmEncodeParam.valueOf(DcmEncodeParam.EVR_LE);

	/** Ascending unsigned tag order. */
	final TreeMap<Integer, DcmElement> elements = new TreeMap<Integer, DcmElement>(Integer::compareUnsigned);
	/** The enclosing dataset of an item, whose character set applies when the item has none. */
	final Dataset parent;
	FileMetaInfo fmi;

	Dataset(Dataset parent) {
		this.parent = parent;
	}

	void add(DcmElement e) {
		elements.put(e.tag, e);
	}

	Charset charset() {
		DcmElement e = elements.get(Tags.SpecificCharacterSet);
		if (e != null) return SpecificCharacterSet.valueOf(e.strings()).charset;
		return parent != null ? parent.charset() : StandardCharsets.ISO_8859_1;
	}

	/** The live element, or null when absent. */
	public DcmElement get(int tag) {
		return elements.get(tag);
	}

	/** The first item of a sequence, or null. */
	public Dataset getItem(int tag) {
		DcmElement e = get(tag);
		return e == null ? null : e.getItem(0);
	}

	public int vm(int tag) {
		DcmElement e = get(tag);
		return e == null ? 0 : e.vm();
	}

	/** The index-th value without padding, or null when absent, empty or out of range. */
	public String getString(int tag, int index) {
		DcmElement e = get(tag);
		if (e == null || index < 0) return null;
		String[] v = e.strings();
		return index < v.length ? v[index] : null;
	}

	/** null when absent, an empty array when empty. */
	public String[] getStrings(int tag) {
		DcmElement e = get(tag);
		return e == null ? null : e.strings();
	}

	public Integer getInteger(int tag) {
		return getInteger(tag, 0);
	}

	/** The index-th value of an IS or binary number; unparseable text throws NumberFormatException. */
	public Integer getInteger(int tag, int index) {
		DcmElement e = get(tag);
		return e == null ? null : e.integer(getString(tag, index));
	}

	public Date getDate(int tag) {
		return getDate(tag, 0);
	}

	/** By VR: DA at 00:00, TM on 1970-01-01, DT (and other VRs) in full; local time unless a DT names an offset. */
	public Date getDate(int tag, int index) {
		String s = getString(tag, index);
		if (s == null || s.isEmpty()) return null;
		int vr = get(tag).vr;
		return cal(vr == VRs.UN ? VRMap.DEFAULT.lookup(tag) : vr, s, false).getTime();
	}

	/**
	 * {from, to} of a DA value or range combined with a TM value or range; an open end gives null. A
	 * single date without a time covers the whole day, 00:00:00.000 to 23:59:59.999, and the missing
	 * parts of a time are filled in the same way. null when the date is absent or empty.
	 */
	public Date[] getDateTimeRange(int daTag, int tmTag) {
		String da = getString(daTag, 0), tm = getString(tmTag, 0);
		if (da == null || da.isEmpty()) return null;
		String[] d = range(da), t = tm == null || tm.isEmpty() ? new String[] { "", "" } : range(tm);
		Date[] r = new Date[2];
		for (int i = 0; i < 2; i++) {
			if (d[i].isEmpty()) continue;
			Calendar c = cal(VRs.DA, d[i], i == 1);
			if (!t[i].isEmpty()) time(c, t[i], i == 1);
			r[i] = c.getTime();
		}
		return r;
	}

	private static String[] range(String s) {
		int i = s.indexOf('-');
		return i < 0 ? new String[] { s, s } : new String[] { s.substring(0, i).trim(), s.substring(i + 1).trim() };
	}

	private static Calendar cal(int vr, String s, boolean end) {
		Calendar c = Calendar.getInstance();
		c.clear();
		if (vr == VRs.TM) {
			time(c, s, end);
			return c;
		}
		if (vr == VRs.DA) s = s.replace(".", "");
		int z = vr == VRs.DA ? -1 : Math.max(s.lastIndexOf('+'), s.lastIndexOf('-'));
		if (z > 0) {
			c.setTimeZone(TimeZone.getTimeZone("GMT" + s.substring(z)));
			s = s.substring(0, z);
		}
		c.set(num(s, 0, 4, 1970), num(s, 4, 6, 1) - 1, num(s, 6, 8, 1));
		time(c, s.length() > 8 && vr != VRs.DA ? s.substring(8) : "", end);
		return c;
	}

	/** Sets HH[mm[ss[.f]]] (colons allowed); missing parts are 0, or their maximum at the end of a range. */
	private static void time(Calendar c, String t, boolean end) {
		t = t.replace(":", "");
		int dot = t.indexOf('.');
		String f = dot < 0 ? null : t.substring(dot + 1);
		if (dot >= 0) t = t.substring(0, dot);
		c.set(Calendar.HOUR_OF_DAY, num(t, 0, 2, end ? 23 : 0));
		c.set(Calendar.MINUTE, num(t, 2, 4, end ? 59 : 0));
		c.set(Calendar.SECOND, num(t, 4, 6, end ? 59 : 0));
		c.set(Calendar.MILLISECOND, f != null ? Integer.parseInt((f + "000").substring(0, 3)) : end ? 999 : 0);
	}

	private static int num(String s, int from, int to, int def) {
		return s.length() >= to ? Integer.parseInt(s.substring(from, to)) : def;
	}

	/** A copy of the raw value bytes (array() is exactly the value), or null when absent. */
	public ByteBuffer getByteBuffer(int tag) {
		DcmElement e = get(tag);
		return e == null ? null : ByteBuffer.wrap(e.value.clone());
	}

	/** From this dataset's (0008,0005), or null. */
	public SpecificCharacterSet getSpecificCharacterSet() {
		DcmElement e = get(Tags.SpecificCharacterSet);
		return e == null ? null : SpecificCharacterSet.valueOf(e.strings());
	}

	public FileMetaInfo getFileMetaInfo() {
		return fmi;
	}

	public DcmHandler getDcmHandler() {
		return new DcmHandler(this);
	}

	private DcmElement put(int tag, int vr, String v) {
		DcmElement e = new DcmElement(tag, vr, this);
		if (e.items == null && v != null) e.value = e.encode(v);
		elements.put(tag, e);
		return e;
	}

	/** Puts an empty element with the dictionary VR in place of any old one. */
	public DcmElement putXX(int tag) {
		return put(tag, VRMap.DEFAULT.lookup(tag), null);
	}

	/** Dictionary VR; binary VRs take decimal numbers separated by backslashes; null gives an empty element. */
	public DcmElement putXX(int tag, String v) {
		return put(tag, VRMap.DEFAULT.lookup(tag), v);
	}

	public DcmElement putXX(int tag, String[] v) {
		return putXX(tag, String.join("\\", v));
	}

	/** The bytes [0, limit) of v, whatever its position; null gives an empty element. */
	public DcmElement putXX(int tag, ByteBuffer v) {
		DcmElement e = put(tag, VRMap.DEFAULT.lookup(tag), null);
		if (v != null && e.items == null) {
			e.value = new byte[v.limit()];
			v.get(0, e.value);
		}
		return e;
	}

	public DcmElement putCS(int tag, String v) {
		return put(tag, VRs.CS, v);
	}

	public DcmElement putUI(int tag, String v) {
		return put(tag, VRs.UI, v);
	}

	public DcmElement putPN(int tag, PersonName v) {
		return put(tag, VRs.PN, v == null ? null : v.toString());
	}

	public DcmElement putTM(int tag, String v) {
		return put(tag, VRs.TM, v);
	}

	public DcmElement putTM(int tag, Date v) {
		return put(tag, VRs.TM, new SimpleDateFormat("HHmmss.SSS").format(v));
	}

	public DcmElement putDA(int tag, Date v) {
		return put(tag, VRs.DA, new SimpleDateFormat("yyyyMMdd").format(v));
	}

	public DcmElement putDT(int tag, Date v) {
		return put(tag, VRs.DT, new SimpleDateFormat("yyyyMMddHHmmss.SSS").format(v));
	}

	public DcmElement remove(int tag) {
		return elements.remove(tag);
	}

	/** The elements with from <= tag < to, compared unsigned; to -1 means no upper bound. */
	public Dataset subSet(int from, int to) {
		Dataset s = new Dataset(this);
		for (DcmElement e : elements.values())
			if (Integer.compareUnsigned(e.tag, from) >= 0 && (to == -1 || Integer.compareUnsigned(e.tag, to) < 0))
				s.add(e);
		return s;
	}

	/** The dataset without group 0002 and group lengths, in enc's encoding. */
	public void writeDataset(OutputStream out, DcmEncodeParam enc) throws IOException {
		write(out, enc, false);
	}

	void write(OutputStream out, DcmEncodeParam enc, boolean meta) throws IOException {
		for (DcmElement e : elements.values())
			if ((e.tag & 0xFFFF) != 0 && (meta || e.tag >>> 16 != 2)) e.write(out, enc);
	}

	/**
	 * Preamble, DICM, the file meta information in explicit VR LE with (0002,0000) recomputed and enc's
	 * transfer syntax UID, then the dataset. A dataset without meta information gets one made from its
	 * SOP class and instance UIDs.
	 */
	public void writeFile(OutputStream out, DcmEncodeParam enc) throws IOException {
		FileMetaInfo m = new FileMetaInfo();
		if (fmi != null) {
			m.elements.putAll(fmi.elements);
		} else {
			m.putXX(0x00020001, ByteBuffer.wrap(new byte[] { 0, 1 }));
			m.putUI(0x00020002, getString(0x00080016, 0));
			m.putUI(0x00020003, getString(0x00080018, 0));
			m.putUI(0x00020012, IMPL_CLASS_UID);
		}
		m.putUI(Tags.TransferSyntaxUID, enc.tsUID);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		m.write(b, META, true);
		out.write(new byte[128]);
		out.write("DICM".getBytes(StandardCharsets.US_ASCII));
		header(out, META, 0x00020000, VRs.UL, 4);
		out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(b.size()).array());
		b.writeTo(out);
		writeDataset(out, enc);
	}

	public void writeHeader(OutputStream out, DcmEncodeParam enc, int tag, int vr, int len) throws IOException {
		header(out, enc, tag, vr, len);
	}

	/** VRs.NONE and implicit VR: tag and 4-byte length; explicit VR: 2-byte length or 2 reserved bytes and a 4-byte one. */
	static void header(OutputStream out, DcmEncodeParam enc, int tag, int vr, int len) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(12).order(enc.byteOrder);
		b.putShort((short) (tag >>> 16)).putShort((short) tag);
		if (vr == VRs.NONE || !enc.explicitVR) {
			b.putInt(len);
		} else {
			b.put((byte) (vr >> 8)).put((byte) vr);
			if (VRs.isShortLength(vr)) b.putShort((short) len);
			else b.putShort((short) 0).putInt(len);
		}
		out.write(b.array(), 0, b.position());
	}

	/** Same as dumpDataset(PrintWriter, Map), in the platform charset. */
	public void dumpDataset(OutputStream out, Map param) throws IOException {
		dumpDataset(new PrintWriter(new OutputStreamWriter(out)), param);
	}

	/**
	 * One line per element, meta information first: tag, VR, length, value and keyword; items follow their
	 * sequence, marked with ">". param (may be null): "maxlen" line length, "vallen" value length, "prefix".
	 */
	public void dumpDataset(PrintWriter w, Map param) throws IOException {
		int maxlen = Integer.parseInt(param(param, "maxlen", "128")), vallen = Integer.parseInt(param(param, "vallen", "64"));
		String prefix = param(param, "prefix", "");
		if (fmi != null) fmi.dump(w, prefix, maxlen, vallen);
		dump(w, prefix, maxlen, vallen);
		w.flush();
	}

	private static String param(Map param, String key, String def) {
		Object v = param == null ? null : param.get(key);
		return v == null ? def : v.toString();
	}

	void dump(PrintWriter w, String prefix, int maxlen, int vallen) {
		for (DcmElement e : elements.values()) {
			int len = e.items != null || e.frags != null ? -1 : e.value.length;
			String line = String.format("%s(%04X,%04X) %s #%d [%s] %s", prefix, e.tag >>> 16, e.tag & 0xFFFF,
					VRs.toString(e.vr), len, e.dumpValue(vallen), Tags.nameOf(e.tag));
			w.println(line.length() > maxlen ? line.substring(0, maxlen) : line);
			for (int i = 0; e.items != null && i < e.items.size(); i++) {
				w.println(prefix + ">ITEM #" + (i + 1));
				e.items.get(i).dump(w, prefix + ">", maxlen, vallen);
			}
		}
	}
}
