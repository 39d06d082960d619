/*
 * Callback receiving each flushed DtoHolder, and a raw ArrayList when a flush fails.
 */
package com.melvitro.data;

import com.melvitro.dto.base.holder.DtoHolder;

import java.util.ArrayList;

public interface DBFlusherListener {

	public void dtoHolderFlushed(DtoHolder holder);

	public void dtoHolderFlushError(ArrayList errorHolders);
	

	
}
