/*
 * Abstract contract for reading values from a dcm4che Dataset into a DtoBase for one DcmToDtoSq
 * entry, and for adding the resulting DTO.
 */
package com.melvitro.convert.base.reader;

import com.melvitro.convert.dcmtodto.DcmToDtoSq;
import com.melvitro.dto.base.DtoBase;

import org.dcm4che.data.Dataset;

public abstract class BaseDcmToDtoReader {

	public abstract  DtoBase readFromDtaset(Dataset dcm,DtoBase dto,DcmToDtoSq dcmToDtoSq) throws Exception;
	public abstract  void addDto(DtoBase dto,DcmToDtoSq dcmToDtoSq) throws Exception;
}
