/*
 * Collects the file locations of one instance, inserting each at its rank position so that index 0
 * always holds the lowest rank present.
 */
package com.melvitro.dto.base;

import java.io.Serializable;
import java.util.ArrayList;

import com.melvitro.dto.filelocation.FileLocationDto;

/**
 * The places of one instance, in ascending rank (0 = best); equal ranks keep their order.
 */
public class FLTsxInstanceList implements Serializable {

	private static final long serialVersionUID = 1L;

	private final ArrayList<FLTsxInstanceListItem> items = new ArrayList<FLTsxInstanceListItem>();

	public FLTsxInstanceListItem add(FileLocationDto fl, String tsx, int rank) {
		FLTsxInstanceListItem item = new FLTsxInstanceListItem(fl, tsx, rank);
		int i = items.size();
		// Walks back only past items with a higher rank, so a new item goes after existing equal
		// ranks. Example: with ranks 0,2,2 a rank 1 goes in at index 1, and a rank 2 is appended
		// at index 3.
		while (i > 0 && items.get(i - 1).rank > rank)
			i--;
		items.add(i, item);
		return item;
	}

	public int size() {
		return items.size();
	}

	public FLTsxInstanceListItem getLocation(int i) {
		return items.get(i);
	}
}
