/*
 * Abstract step that converts a dcm4che Dataset according to one DcmToDtoSq config entry.
 */
package com.melvitro.convert.base.converter;

import com.melvitro.convert.dcmtodto.DcmToDtoSq;

import org.dcm4che.data.Dataset;

public abstract class BaseDcmToDtoConverter {
	
	public abstract void convert(Dataset dcm,DcmToDtoSq dcmToDtoSq) throws Exception;

}
