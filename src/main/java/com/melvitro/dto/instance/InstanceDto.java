/*
 * Entity for one stored instance under a series, with typed accessors for its fields and its child
 * entities. Fields go through getDtoValue and setDtoValue by field index, while children go
 * through getDto, getDtoList and addOrSetDto by dict number, so the same number means different
 * things: 26 is flList as a field and the Referenced Request items as a dict. removeFL keeps the
 * three location lists aligned when one storage location is dropped.
 */
package com.melvitro.dto.instance;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.series.SeriesDto;

import java.util.ArrayList;
import java.util.Date;

/**
 * An instance (dict 19, child of the series): the SOP instance UID in 6. md5List 12, flList 26 and
 * tsxList 27 are parallel comma-separated lists: entry k tells the md5 and transfer syntax of the
 * file in the location named by entry k. The header is a single child, the sequences list children.
 */
public class InstanceDto extends DtoBase {

	private static final long serialVersionUID = 1L;

	public InstanceDto() {
		// The 29 equals the field count in InstanceDtoHandle; {25, 26, 20, 21, 48} are the list
		// dicts read below, {5} is the header read by getDcmHeader, and {11} is the parent read by
		// getSeries.
		super(1, (short) 19, 29, new short[] {25, 26, 20, 21, 48}, new short[] {5}, new short[] {11});
	}

	public String getSeriesPk() {
		return (String) getDtoValue(1);
	}

	public String getSopInstanceUID() {
		return (String) getDtoValue(6);
	}

	public void setSopInstanceUID(String sopInstanceUID) {
		setDtoValue(6, sopInstanceUID);
	}

	public String getFlList() {
		return (String) getDtoValue(26);
	}

	public void setFlList(String flList) {
		setDtoValue(26, flList);
	}

	public void setStoreDateTime(Date storeDateTime) {
		setDtoValue(28, storeDateTime);
	}

	/** The loaded parent, null when it was not fetched. */
	public SeriesDto getSeries() {
		return (SeriesDto) getDto(11);
	}

	public DcmHeaderDto getDcmHeader() {
		return (DcmHeaderDto) getDto(5);
	}

	public ArrayList getVerifyingObserverSeq() {
		return getDtoList(25);
	}

	public void addVerifyingObserverSeq(VerifyObserverSeqDto dto) {
		addOrSetDto(dto);
	}

	public ArrayList getRefRequestSeq() {
		return getDtoList(26);
	}

	public void addRefRequestSeq(RefRequestSeqDto dto) {
		addOrSetDto(dto);
	}

	public ArrayList getConceptNameCodeSeq() {
		return getDtoList(20);
	}

	public void addConceptNameCodeSeq(ConceptNameCodeSeqDto dto) {
		addOrSetDto(dto);
	}

	public ArrayList getRefSeriesSeq() {
		return getDtoList(21);
	}

	public void addRefSeriesSeq(InstReferencedSeriesSeqDto dto) {
		addOrSetDto(dto);
	}

	public ArrayList getContentTemplateSeqDto() {
		return getDtoList(48);
	}

	/**
	 * Removes the location flName from flList (26), and the md5 (12) and transfer syntax (27) at the
	 * same positions. The fields change only when flName is listed; a list left empty becomes null.
	 */
	public void removeFL(String flName) {
		String flList = getFlList();
		if (flList == null)
			return;
		// String.split drops trailing empty strings, so "a,b," yields two entries.
		String[] fls = flList.split(",");
		boolean[] drop = new boolean[fls.length];
		boolean found = false;
		for (int i = 0; i < fls.length; i++) {
			drop[i] = fls[i].equals(flName);
			found |= drop[i];
		}
		if (!found)
			return;
		// Example: flList "A,B,C", md5List "m1,m2,m3" and flName "B" give drop {false, true,
		// false}, so the lists become "A,C" and "m1,m3".
		setDtoValue(12, without((String) getDtoValue(12), drop));
		setDtoValue(26, without(flList, drop));
		setDtoValue(27, without((String) getDtoValue(27), drop));
	}

	private static String without(String list, boolean[] drop) {
		if (list == null)
			return null;
		String[] values = list.split(",");
		StringBuilder sb = null;
		for (int i = 0; i < values.length; i++) {
			// Entries past drop.length are kept, so a list longer than flList loses only the
			// matching positions.
			if (i < drop.length && drop[i])
				continue;
			if (sb == null)
				sb = new StringBuilder(values[i]);
			else
				sb.append(',').append(values[i]);
		}
		return sb == null ? null : sb.toString();
	}
}
