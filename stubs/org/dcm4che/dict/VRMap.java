// Stand-in for the DICOM toolkit's org.dcm4che.dict.VRMap (not served by any registry), written from its callers:
// the default VR of a tag, from the dictionary in Tags.
package org.dcm4che.dict;

public class VRMap {

	public static final VRMap DEFAULT = new VRMap();

	private VRMap() {
	}

	/** Group lengths give UL, private creators LO, unknown and other private tags UN. */
	public int lookup(int tag) {
		Integer vr = Tags.VR.get(tag);
		if (vr != null) return vr;
		int el = tag & 0xFFFF;
		if (el == 0) return VRs.UL;
		if ((tag & 0x10000) != 0 && el >= 0x10 && el <= 0xFF) return VRs.LO;
		return VRs.UN;
	}
}
