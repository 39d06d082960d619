/*
 * Value object naming one dto in the configured insert order by group index, dictionary index and
 * name; StoreDBManagCfg builds one for each INSERT_ORDERING item.
 */
package com.melvitro.data.db.base;

public class InsertOrdering {
	
	private int dtoGroupIndex = -1;
	
	private int dtoDictIndex = -1;
	
	private String dtoName = null;

	public InsertOrdering(int dtoGroupIndex, int dtoDictIndex, String dtoName) {
		this.dtoName = dtoName;
		this.dtoGroupIndex = dtoGroupIndex;
		this.dtoDictIndex = dtoDictIndex;
	}

	public int getDtoGroupIndex() {
		return dtoGroupIndex;
	}

	public void setDtoGroupIndex(int dtoGroupIndex) {
		this.dtoGroupIndex = dtoGroupIndex;
	}

	public int getDtoDictIndex() {
		return dtoDictIndex;
	}

	public void setDtoDictIndex(int dtoDictIndex) {
		this.dtoDictIndex = dtoDictIndex;
	}

	public String getDtoName() {
		return dtoName;
	}

	public void setDtoName(String dtoName) {
		this.dtoName = dtoName;
	}
	
	/**
	 * For example, dto DtoA in group 2 at index 5 prints 'DtoA, gr:2, index:5'.
	 */
	@Override
	public String toString(){
		return dtoName + ", gr:" + dtoGroupIndex + ", index:" + dtoDictIndex;
	}
	
	
}
