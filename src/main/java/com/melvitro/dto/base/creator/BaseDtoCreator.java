/*
 * Pairs one DTOBaseHandle with a single cached DTO. setNewDto replaces the cache with a new DTO
 * and setDto stores a given one. getDto returns the cache, or a new DTO without caching it when
 * the cache is empty.
 */
package com.melvitro.dto.base.creator;

import java.io.Serializable;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;

/**
 * Creator of one DTO type: owns the type's shared handle and caches the DTO in work.
 */
public class BaseDtoCreator implements Serializable {

	private static final long serialVersionUID = 1L;

	private final DTOBaseHandle handle;
	private DtoBase cachedDto;

	public BaseDtoCreator(DTOBaseHandle handle) {
		this.handle = handle;
	}

	public DtoBase setNewDto() {
		cachedDto = handle.createDto();
		return cachedDto;
	}

	public DtoBase getCachedDto() {
		return cachedDto;
	}

	public void setDto(DtoBase dto) {
		cachedDto = dto;
	}

	public DtoBase getDto() {
		return cachedDto != null ? cachedDto : handle.createDto();
	}

	public DTOBaseHandle getDtoHandle() {
		return handle;
	}

	public DTOBaseHandle getCachedDtoHandle() {
		// Returns the same handle as getDtoHandle.
		return handle;
	}
}
