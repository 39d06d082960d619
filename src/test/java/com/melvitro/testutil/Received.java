/*
 * Turns a dataset into DTOs the way the server hands a received instance to the store. It then
 * sets the instance values the server would add, so the holder can be flushed directly.
 */
package com.melvitro.testutil;

import com.melvitro.convert.dcmtodto.DcmToDto;
import com.melvitro.dto.base.holder.DtoHolder;
import com.melvitro.dto.instance.InstanceDto;
import com.melvitro.util.Util;

import org.dcm4che.data.Dataset;

/** A received instance as the archive's server hands it on to the store. */
public class Received {

	/**
	 * Converts ds into holder with the C-Store config and sets what the server adds to the instance:
	 * md5, location and transfer syntax lists and the header bytes. Returns the converter.
	 */
	public static DcmToDto convert(DtoHolder holder, Dataset ds) throws Exception {
		// The converter fills the holder the caller passes in, so several calls can be collected
		// before one flush.
		DcmToDto conv = new DcmToDto(DcmToDto.CStore, holder);
		conv.convertSReturn(ds);
		// The instance is the DTO the converter used last for number 19.
		InstanceDto inst = (InstanceDto) conv.getLastUsedDto(19);
		// The md5 value is a string built from the UID's hash, not a digest of the bytes, so it
		// differs between instances with different UIDs.
		inst.setDtoValueFast(12, "md5:" + inst.getSopInstanceUID().hashCode());
		inst.setFlList("FL1");
		inst.setDtoValueFast(27, DicomFiles.EXPLICIT_LE);
		// The header bytes are encoded in Explicit VR Little Endian, the same transfer syntax set
		// just above.
		inst.getDcmHeader().setDtoValueFast(4, new Util().datesetToByteA(ds, DicomFiles.EXPLICIT_LE));
		return conv;
	}
}
