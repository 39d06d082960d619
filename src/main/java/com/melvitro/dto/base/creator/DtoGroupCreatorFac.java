/*
 * Keeps all group facs in one static map under two keys each, the boxed group number and the name,
 * and fills it lazily with the archive fac on the first lookup.
 */
package com.melvitro.dto.base.creator;

import java.util.HashMap;

import com.melvitro.dto.creator.DtoCreatorFacArchive;

/**
 * The creator fac of one group, and the static registry of the group facs by number and name.
 * The archive fac (group 1) registers itself on first use.
 */
public abstract class DtoGroupCreatorFac extends DtoCreatorFac {

	private static final long serialVersionUID = 1L;

	/**
	 * Keys mix Integer and String, so a group number and a name never collide.
	 */
	private static final HashMap<Object, DtoGroupCreatorFac> registry = new HashMap<Object, DtoGroupCreatorFac>();

	protected DtoGroupCreatorFac(int dtoGroup, String name) {
		super(dtoGroup, name);
	}

	public static synchronized void registerDtoGroupCreatorFac(DtoGroupCreatorFac fac) {
		registry.put(fac.getDtoGroup(), fac);
		registry.put(fac.getName(), fac);
	}

	public static DtoGroupCreatorFac getCreatorFac(int group) {
		// The int autoboxes to Integer and so matches the key that registerDtoGroupCreatorFac put.
		return lookup(group);
	}

	public static DtoGroupCreatorFac getCreatorFac(String name) {
		return lookup(name);
	}

	/**
	 * Guards the lazy registration against re-entry. A lookup from inside the archive constructor,
	 * on the same thread, finds it set and gets null instead of recursing.
	 */
	private static boolean creating;

	private static synchronized DtoGroupCreatorFac lookup(Object key) {
		if (registry.isEmpty() && !creating) {
			// the archive constructor may look the registry up itself
			creating = true;
			try {
				registerDtoGroupCreatorFac(new DtoCreatorFacArchive());
			} finally {
				// Cleared in finally, so a failing constructor lets a later lookup try again.
				creating = false;
			}
		}
		return registry.get(key);
	}
}
