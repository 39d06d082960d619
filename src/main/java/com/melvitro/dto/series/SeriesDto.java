/*
 * Wraps one series row and its loaded relatives: fields are reached by index through getDtoValue
 * and setDtoValue, related objects by dict number through getDto, getDtoList and addOrSetDto. The
 * dict numbers match the classes, 4 for StudyDto and 12, 14, 15 and 16 for the sequence and
 * physician DTOs of this package. getFLTsxInstanceMap joins the instance list (19) with the file
 * location list (18), so with either list empty it returns an empty map.
 */
package com.melvitro.dto.series;

import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.FLTsxInstanceList;
import com.melvitro.dto.equipment.EquipmentDto;
import com.melvitro.dto.filelocation.FileLocationDto;
import com.melvitro.dto.instance.InstanceDto;
import com.melvitro.dto.study.StudyDto;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * A series (dict 11, child of the study): the series UID in 4, the instance counter in 5. Instances,
 * file locations, physicians and the sequences are list children, the equipment a single child.
 */
public class SeriesDto extends DtoBase {

	private static final long serialVersionUID = 1L;

	public SeriesDto() {
		// The first array holds the list-child dicts, the second the single child 17 read by
		// getEquipment, the last the parent 4 read by getStudy; 12 equals the field count of
		// SeriesDtoHandle.
		super(1, (short) 11, 12, new short[] {19, 18, 16, 12, 15, 14}, new short[] {17}, new short[] {4});
	}

	public String getStudyPk() {
		return (String) getDtoValue(1);
	}

	public String getSeriesUID() {
		return (String) getDtoValue(4);
	}

	public void setSeriesUID(String seriesUID) {
		setDtoValue(4, seriesUID);
	}

	public Integer getNumberOfSeriesRelatedInstances() {
		return (Integer) getDtoValue(5);
	}

	public int getNumberOfSeriesRelatedInstancesIntValue() {
		return getDtoIntValue(5);
	}

	public void setNumberOfSeriesRelatedInstances(int numberOfSeriesRelatedInstances) {
		setDtoValue(5, Integer.valueOf(numberOfSeriesRelatedInstances));
	}

	public String getModality() {
		return (String) getDtoValue(6);
	}

	public void setStoreDateTime(Date storeDateTime) {
		setDtoValue(7, storeDateTime);
	}

	/** The loaded parent, null when it was not fetched. */
	public StudyDto getStudy() {
		return (StudyDto) getDto(4);
	}

	public ArrayList getInstances() {
		return getDtoList(19);
	}

	public void addInstance(InstanceDto dto) {
		addOrSetDto(dto);
	}

	public EquipmentDto getEquipment() {
		return (EquipmentDto) getDto(17);
	}

	public void setEquipment(EquipmentDto dto) {
		// addOrSetDto receives only the object, so clearing the equipment names slot 17 directly.
		if (dto == null)
			setDto(17, null);
		else
			addOrSetDto(dto);
	}

	public ArrayList getSeriesPhysicians() {
		return getDtoList(16);
	}

	public void addSeriesPhysician(SeriesPhysicianDto dto) {
		addOrSetDto(dto);
	}

	public ArrayList getPerformedProcedureStepSeq() {
		return getDtoList(12);
	}

	public void addPerformedProcedureStepSeq(PerformedProcedureStepSeqDto dto) {
		addOrSetDto(dto);
	}

	public void addSeriesRequestAttribute(SeriesRequestAttributeDto dto) {
		addOrSetDto(dto);
	}

	public ArrayList getSeriesPerformedProt() {
		return getDtoList(14);
	}

	public void addSeriesPerformedProt(SeriesPerformedProtDto dto) {
		addOrSetDto(dto);
	}

	/**
	 * Maps the SOP instance UID of every child instance to the locations its file can be read from.
	 * Entry k of the instance's flList (26) names a FileLocation child of this series, entry k of its
	 * tsxList (27) the transfer syntax of the file there. A location ranks by the position of its
	 * syntax in tsxOrder; a syntax not listed ranks right after them when it is tsxUid, last when
	 * useOtherTsx is set, and is left out otherwise. Instances without a usable location are not in
	 * the map.
	 */
	public HashMap getFLTsxInstanceMap(ArrayList tsxOrder, String tsxUid, boolean useOtherTsx) {
		HashMap fls = new HashMap();
		// Index the file locations by name; a repeated name keeps the last one, since put
		// replaces.
		ArrayList listFl = getDtoList(18);
		for (int i = 0; i < listFl.size(); i++) {
			FileLocationDto fl = (FileLocationDto) listFl.get(i);
			fls.put(fl.getFlName(), fl);
		}
		HashMap map = new HashMap();
		ArrayList listInst = getInstances();
		for (int i = 0; i < listInst.size(); i++) {
			InstanceDto inst = (InstanceDto) listInst.get(i);
			// An instance with no flList has no location and gets no map entry.
			if (inst.getFlList() == null)
				continue;
			String[] names = inst.getFlList().split(",");
			String tsxList = (String) inst.getDtoValue(27);
			String[] tsxs = tsxList == null ? new String[0] : tsxList.split(",");
			FLTsxInstanceList list = new FLTsxInstanceList();
			for (int k = 0; k < names.length; k++) {
				FileLocationDto fl = (FileLocationDto) fls.get(names[k]);
				// The two lists pair by position; a location past the end of tsxs gets a null
				// syntax, which then ranks like any unlisted syntax other than tsxUid.
				String tsx = k < tsxs.length ? tsxs[k] : null;
				// Example: tsxOrder [A, B], tsxUid C, useOtherTsx set and tsxList "B,C,D" give
				// ranks 1, 2 and 3; with useOtherTsx clear the D location is dropped.
				int rank = tsxOrder.indexOf(tsx);
				if (rank < 0 && tsxUid != null && tsxUid.equals(tsx))
					rank = tsxOrder.size();
				else if (rank < 0 && useOtherTsx)
					rank = tsxOrder.size() + 1;
				// Names with no matching FileLocation child and syntaxes still at -1 are skipped;
				// the rank is only handed on, nothing is sorted here.
				if (fl != null && rank >= 0)
					list.add(fl, tsx, rank);
			}
			// A later instance with the same SOP instance UID replaces the earlier entry.
			if (list.size() > 0)
				map.put(inst.getSopInstanceUID(), list);
		}
		return map;
	}
}
