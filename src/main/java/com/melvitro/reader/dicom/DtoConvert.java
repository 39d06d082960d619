/*
 * Converts a dcm4che dataset into one of two targets: a filled DtoBase, or filter conditions on a
 * FilterElement. Both paths walk the field definitions from the handle and pass each field that
 * has DICOM tags to one shared DatasetToDefFieldReader. The filter path first creates the element,
 * either joined to a parent or as a root, and with or without fetched columns. It returns that
 * element even when there is no dataset.
 */
package com.melvitro.reader.dicom;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.reader.dicom.convert.DatasetToDefFieldReader;

import org.dcm4che.data.Dataset;

public class DtoConvert {

    /**
     * One reader serves both conversion paths; the reader itself keeps its error settings in
     * static fields.
     */
    private DatasetToDefFieldReader dsDtoReader = new DatasetToDefFieldReader();


    public DtoConvert () {
	}



    /**
     * Fills the given dto in place and returns that same instance. Only fields that carry DICOM
     * tags are read. A null dataset, such as an absent sequence item, leaves the dto empty.
     */
    public DtoBase convertFromDataset(Dataset ds, DtoBase dto, DTOBaseHandle hndl) throws Exception{

        if (ds == null) return dto;
        // Each entry is cast to DTOFieldDef, so the handle's field array must hold only field
        // definitions.
        Object fields[] = hndl.getFields();
        for(int i=0;i< fields.length;i++){
            DTOFieldDef fieldDef = (DTOFieldDef)fields[i];

            if (fieldDef.getDcmTags() != null)
                dsDtoReader.readTag(ds, fieldDef, dto);
        }
 
        return dto;
	}






	/**
	 * Chooses among four Filter factory calls: a non-null parent makes the element a join under
	 * that parent, and fetchDBColumns decides whether the element fetches result columns or only
	 * expresses the relation.
	 */
	private FilterElement _createFilterElement(DTOBaseHandle hndl, Filter f, FilterElement parentfel, boolean fetchDBColumns){
		FilterElement fel;

		if (parentfel != null){
			if (fetchDBColumns){
				fel = f.createFetchResultAndRelationJoin(parentfel, hndl);
			}else{
				fel = f.createOnlyRelationWithoutFetchResultJoin(parentfel, hndl);
			}
		}else{
			if (fetchDBColumns){
				fel = f.createFetchResultAndRelation(hndl);
			}else{
				fel = f.createOnlyRelationWithoutFetchResult(hndl);
			}
		}

		return fel;

	}


    public FilterElement convertFromDataset(Dataset ds, DTOBaseHandle hndl, Filter f, FilterElement parentfel, boolean fetchDBColumns){

        Object fields[] = hndl.getFields();

		// The element is created before the null check, so a null dataset still yields a join or
		// root element with no conditions.
		FilterElement fel = _createFilterElement(hndl, f, parentfel, fetchDBColumns);

		if (ds == null) return fel;
        for(int i=0;i< fields.length;i++){
            DTOFieldDef fieldDef = (DTOFieldDef)fields[i];
            if (fieldDef.getDcmTags() != null)
                dsDtoReader.readTag(ds, fieldDef, fel);
        }
        return fel;

	}


}
