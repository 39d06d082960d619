// Stand-in for the DICOM toolkit's org.dcm4che.dict.VRs (not served by any registry), written from its callers:
// value representation codes, each the two ASCII letters packed into an int (TM = 0x544D).
package org.dcm4che.dict;

public class VRs {

	/** Item and delimiter headers, which carry no VR. */
	public static final int NONE = 0;
	public static final int AE = 0x4145, AS = 0x4153, AT = 0x4154, CS = 0x4353, DA = 0x4441, DS = 0x4453,
			DT = 0x4454, FD = 0x4644, FL = 0x464C, IS = 0x4953, LO = 0x4C4F, LT = 0x4C54, OB = 0x4F42,
			OD = 0x4F44, OF = 0x4F46, OL = 0x4F4C, OV = 0x4F56, OW = 0x4F57, PN = 0x504E, SH = 0x5348,
			SL = 0x534C, SQ = 0x5351, SS = 0x5353, ST = 0x5354, SV = 0x5356, TM = 0x544D, UC = 0x5543,
			UI = 0x5549, UL = 0x554C, UN = 0x554E, UR = 0x5552, US = 0x5553, UT = 0x5554, UV = 0x5556;

	private static final String ALL = "AE AS AT CS DA DS DT FD FL IS LO LT OB OD OF OL OV OW PN SH SL SQ SS ST SV TM UC UI UL UN UR US UT UV";
	private static final String SHORT_LEN = "AE AS AT CS DA DS DT FD FL IS LO LT PN SH SL SS ST TM UI UL US";
	private static final String TEXT = "AE AS CS DA DS DT IS LO LT PN SH ST TM UC UI UR UT";

	/** The code of a two-letter VR name, or -1 when the name is no VR. */
	public static int valueOf(String s) {
		return s.length() == 2 && ALL.indexOf(s) >= 0 && ALL.indexOf(s) % 3 == 0 ? (s.charAt(0) << 8 | s.charAt(1)) : -1;
	}

	public static String toString(int vr) {
		return vr == NONE ? "NONE" : "" + (char) (vr >> 8 & 0xFF) + (char) (vr & 0xFF);
	}

	/** True when explicit VR encoding gives this VR a 2-byte length; the others take 2 reserved bytes and a 4-byte length. */
	public static boolean isShortLength(int vr) {
		return vr != NONE && SHORT_LEN.indexOf(toString(vr)) % 3 == 0;
	}

	public static boolean isText(int vr) {
		return vr != NONE && TEXT.indexOf(toString(vr)) % 3 == 0;
	}

	/** Text VRs whose value is one string: a backslash in it is no delimiter. */
	public static boolean isSingleText(int vr) {
		return vr == LT || vr == ST || vr == UT || vr == UR;
	}

	/** Text VRs that use the dataset's character set. */
	public static boolean usesCharset(int vr) {
		return vr == LO || vr == LT || vr == PN || vr == SH || vr == ST || vr == UC || vr == UT;
	}

	/** Byte size of one binary number (the byte-swap unit), 0 for text and bytes. */
	public static int unit(int vr) {
		switch (vr) {
		case US: case SS: case OW: case AT: return 2;
		case UL: case SL: case FL: case OF: case OL: return 4;
		case FD: case OD: case SV: case UV: case OV: return 8;
		default: return 0;
		}
	}
}
