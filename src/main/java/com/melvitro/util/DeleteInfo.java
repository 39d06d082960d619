/*
 * Serializable holder whose getter hands out its own list of undeletable files, so callers fill
 * that list directly.
 */
package com.melvitro.util;

import java.io.Serializable;
import java.util.ArrayList;

public class DeleteInfo implements Serializable {
	private ArrayList undeletableFiles = new ArrayList();
	
	public ArrayList getUndeletableFiles() {
		return undeletableFiles;
	}
	
}
