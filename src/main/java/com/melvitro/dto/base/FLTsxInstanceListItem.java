/*
 * An unchanging value that pairs one FileLocationDto with a transfer syntax string and a rank.
 */
package com.melvitro.dto.base;

import java.io.Serializable;

import com.melvitro.dto.filelocation.FileLocationDto;

/**
 * One place an instance is stored: the file location and the transfer syntax of the file there.
 */
public class FLTsxInstanceListItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private final FileLocationDto dto;
	private final String tsx;
	/**
	 * Package-private with no getter; FLTsxInstanceList reads it to keep its order.
	 */
	final int rank;

	FLTsxInstanceListItem(FileLocationDto dto, String tsx, int rank) {
		this.dto = dto;
		this.tsx = tsx;
		this.rank = rank;
	}

	public FileLocationDto getDto() {
		return dto;
	}

	public String getTsx() {
		return tsx;
	}
}
