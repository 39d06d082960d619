/*
 * Registry of creators for one group, filled by subclasses through addDtoCreator and read by dict
 * index or by handle name.
 */
package com.melvitro.dto.base.creator;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;

import com.melvitro.dto.base.DTOBaseHandle;

/**
 * The creators of one DTO group, by dict index and by DTO name.
 */
public abstract class DtoCreatorFac implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int dtoGroup;
	private final String name;
	/**
	 * Indexed directly by dict index, so gaps between registered dicts stay null.
	 */
	private BaseDtoCreator[] creators = new BaseDtoCreator[0];
	private final HashMap<String, BaseDtoCreator> byName = new HashMap<String, BaseDtoCreator>();

	protected DtoCreatorFac(int dtoGroup, String name) {
		this.dtoGroup = dtoGroup;
		this.name = name;
	}

	protected void addDtoCreator(DTOBaseHandle handle) {
		BaseDtoCreator c = new BaseDtoCreator(handle);
		int dict = handle.getDtoDictIndex();
		if (dict >= creators.length)
			creators = Arrays.copyOf(creators, dict + 1);
		creators[dict] = c;
		// A second handle with the same dict or name replaces the earlier creator in that lookup.
		byName.put(handle.getName(), c);
	}

	public BaseDtoCreator getDtoCreator(int dict) {
		// An out-of-range or unregistered dict gives null rather than an exception.
		return dict >= 0 && dict < creators.length ? creators[dict] : null;
	}

	public BaseDtoCreator getDtoCreator(String name) {
		return byName.get(name);
	}

	public BaseDtoCreator[] getDtoCreators() {
		// Returns the internal array itself, null gaps included.
		return creators;
	}

	public int getDtoGroup() {
		return dtoGroup;
	}

	public String getName() {
		return name;
	}

	public abstract DtoCreatorFac getNewDtoCreatorFac();
}
