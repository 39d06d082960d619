/*
 * Describes the FileLocation table of group 1, dict 18: six string columns, pk and series key
 * first, with the FK entry {11, 1} marking field 1 as the parent key. No field has DICOM tags, so
 * DtoHolderCfg builds its holder info with an empty def list. createDto gives an empty
 * FileLocationDto.
 */
package com.melvitro.dto.filelocation;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;

/**
 * Table FileLocation of FileLocationDto: field i is column i, read from
 * the DICOM tags it lists.
 */
public class FileLocationDtoHandle extends DTOBaseHandle {

	private static final long serialVersionUID = 1L;

	private static final String S = "java.lang.String";

	public FileLocationDtoHandle() {
		super(1, 18, "FileLocationDto", "FileLocation", fields(), new int[][] {{11, 1}});
	}

	private static DTOFieldDef[] fields() {
		return new DTOFieldDef[] {
			new DTOFieldDef(0, "pk", S, 40),
			new DTOFieldDef(1, "seriesPk", S, 40),
			new DTOFieldDef(2, "flName", S, 64),
			new DTOFieldDef(3, "url", S, 128),
			new DTOFieldDef(4, "mnt", S, 255),
			new DTOFieldDef(5, "path", S, 255)
		};
	}

	public DtoBase createDto() {
		return new FileLocationDto();
	}
}
