/*
 * Parses one mapping entry of comma-separated KEY=value pairs into the settings needed to map a
 * DICOM sequence, or the top-level dataset, onto one DTO type. These settings are the target DTO,
 * DICOM sequence, parent DTO, parent sequence, name tag, converter and the handling used when an
 * id is missing. DTO names are resolved to dictionary indices through the DtoCreatorFacArchive,
 * and DICOM names are resolved to tag numbers through dcm4che Tags.forName. After parsing, the
 * constructor picks a converter index and collects the target DTO's fields that carry DICOM tags.
 * DcmTreeInfo fills listChilds and listParents once the entry is placed in the tree.
 */
package com.melvitro.convert.dcmtodto;

import com.melvitro.cldto.base.shared.DTOFieldDef;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.creator.DtoCreatorFacArchive;

import java.util.ArrayList;

import org.dcm4che.dict.Tags;

public class DcmToDtoSq
{
	String dtoName = null;
	int dtoDictIndex = -1;

	/**
	 * Keeps "root" when no DCM key is given, which marks a mapping of the top-level dataset rather
	 * than of a sequence.
	 */
	private String dcmSqName = "root";
	int dcmSqIndex = -1;

	private String parentDto = "root";
	int dtoDictParentIndex = -1;

	/**
	 * Holds the dotted "sequence.parent" key of the parent entry in DcmTreeInfo; only the part
	 * before the '.' is turned into dcmParentSqIndex.
	 */
	private String parentDcmSq = "root";
	int dcmParentSqIndex = -1;

	private String converter = "normal";
	int converterIndex = 0;

	private String dcmRefNameTag = null;
	int dcmRefNameTagIndex = -1;

	/**
	 * List with all added DcmToDtoSq childs.
	 */
	ArrayList listChilds = new ArrayList();

	/**
	 * List with all added DcmToDtoSq parents.
	 */
	ArrayList listParents = new ArrayList();

	/**
	 * List with all Dto fields that have DcmTags
	 */
	DTOFieldDef[] listDcmTags = null;

	/** true if the parent dto is root */
	boolean isRootDto = true;

	/** true if the DCM sequence name is not root */
	boolean isDcmSq = false;

	private String exceptionHandling = "throw";

	/**
	 * Values for usedExceptionHandling and UseOtherTag.getExceptionHandling, chosen by the
	 * ID_NOT_FOUND_HANDLING key.
	 */
	public static final int ExceptionHandlingThrow = 0;
	public static final int ExceptionHandlingNotAdd = 1;
	public static final int ExceptionHandlingUseOtherTag = 2;

	private int usedExceptionHandling = ExceptionHandlingThrow;

	/**
	 * UseOtherTag entries, in the order they appear in the useOtherTag(...) list.
	 */
	private ArrayList exceptionUseOtherTags = new ArrayList();

	private DtoCreatorFacArchive dtoCreatorFacArch;

	/**
	 * pars one line 
	 * @param cfgLine
	 * @param dtoCreatorFacArch
	 * @throws Exception
	 */
	public DcmToDtoSq(String cfgLine, DtoCreatorFacArchive dtoCreatorFacArch) throws Exception
	{
		// Assigned first because UseOtherTag, an inner class, reads this factory while the line is
		// still being parsed.
		this.dtoCreatorFacArch = dtoCreatorFacArch;

		// Such lines keep every default and a null dtoName, which tells the caller to skip them.
		if (cfgLine.startsWith("//") || cfgLine.length() <= 3)
		{
			// this values are used for out cfg comments....  
		}
		else
		{
			// Each part's value is the text after its first '=', and keys are matched by prefix.
			String[] str = cfgLine.split(",");

			for (int i = 0; i < str.length; i++)
			{

				if (str[i].startsWith("DTO"))
				{
					dtoName = str[i].substring(str[i].indexOf("=") + 1, str[i].length());
					dtoDictIndex = dtoCreatorFacArch.getDtoCreator(dtoName).getDtoHandle().getDtoDictIndex();
				}
				else if (str[i].startsWith("DCMPARENT"))
				{
					// This branch comes before the DCM branch because every DCMPARENT part also
					// starts with "DCM".
					parentDcmSq = str[i].substring(str[i].indexOf("=") + 1, str[i].length());
					if (!parentDcmSq.equals("root"))
					{
						// For example, "SeqA.root" resolves only SeqA to a tag number.
						dcmParentSqIndex = Tags.forName(parentDcmSq.substring(0, parentDcmSq.indexOf(".")));
					}

				}
				else if (str[i].startsWith("DCM"))
				{
					dcmSqName = str[i].substring(str[i].indexOf("=") + 1, str[i].length());
					if (!dcmSqName.equals("root"))
					{
						dcmSqIndex = Tags.forName(dcmSqName);
						isDcmSq = true;
					}

				}
				else if (str[i].startsWith("PARENT"))
				{
					parentDto = str[i].substring(str[i].indexOf("=") + 1, str[i].length());
					if (!parentDto.equals("root"))
					{
						dtoDictParentIndex = dtoCreatorFacArch.getDtoCreator(parentDto).getDtoHandle().getDtoDictIndex();
						// Any PARENT other than "root" marks the entry as nested under another
						// DTO.
						isRootDto = false;
					}

				}
				else if (str[i].startsWith("NAMETAG"))
				{
					dcmRefNameTag = str[i].substring(str[i].indexOf("=") + 1, str[i].length());
					dcmRefNameTagIndex = Tags.forName(dcmRefNameTag);

				}
				else if (str[i].startsWith("CONVERTER"))
				{
					converter = str[i].substring(str[i].indexOf("=") + 1, str[i].length());
				}
				else if (str[i].startsWith("ID_NOT_FOUND_HANDLING"))
				{
					exceptionHandling = str[i].substring(str[i].indexOf("=") + 1, str[i].length()).trim();
					// Modes are matched by prefix and case-sensitively, so "useOtherTag(...)"
					// selects the third mode and keeps its bracket list for parsing.
					if (exceptionHandling.startsWith("throw"))
					{
						usedExceptionHandling = ExceptionHandlingThrow;

					}
					else if (exceptionHandling.startsWith("notAdd"))
					{
						usedExceptionHandling = ExceptionHandlingNotAdd;

					}
					else if (exceptionHandling.startsWith("useOtherTag"))
					{
						usedExceptionHandling = ExceptionHandlingUseOtherTag;
						createExceptionHandlingUseOtherTag(exceptionHandling);

					}
					else
					{
						throw new Exception("DcmToDtoSq unknown ID_NOT_FOUND_HANDLING " + exceptionHandling + "\n ");
					}
				}
				else
				{
					throw new Exception("DcmToDtoSq unknown key found " + str[i] + "\n ");
				}
			}

			// A normal converter is split by whether a DICOM sequence was named: index 0 for the
			// top-level dataset and 1 for a sequence, while physician is 2 and header is 3.
			if (converter.equals("normal") && !isDcmSq)
			{
				converterIndex = 0;
				// normal converter
			}
			else if (converter.equals("normal") && isDcmSq)
			{
				converterIndex = 1;
				// normal converter
			}
			else if (converter.equals("physician"))
			{
				converterIndex = 2;

				//Physician converter
			}
			else if (converter.equals("header"))
			{
				converterIndex = 3;

				// get the header
			}
			else
			{
				throw new Exception("DcmToDtoSq unknown converter " + converter + "\n only normal or physician available");
			}

			//set the array of add dtoFieldDefs  
			ArrayList listDcm=new ArrayList();
			// Keeps only the target DTO's fields whose getDcmTags() is non-null, in their original
			// order, as listDcmTags.
			Object[] fields=dtoCreatorFacArch.getDtoCreator(dtoName).getDtoHandle().getFields();
			DTOFieldDef fieldDef;
			for (int i=0;i<fields.length;i++)
			{
				
				fieldDef=(DTOFieldDef)fields[i];
				if (fieldDef.getDcmTags() != null)
				{
					listDcm.add(fieldDef);
				}
			}
			listDcmTags=(DTOFieldDef[])listDcm.toArray(new DTOFieldDef[listDcm.size()]);
		}
	}

	/**
	 * Create the ExceptionHandlingUseOtherTag 
	 * @param exceptionHandling
	 */
	private void createExceptionHandlingUseOtherTag(String exceptionHandling) throws Exception
	{

		// For example, "useOtherTag(DtoA>TagX>throw-DtoB>TagY>notAdd)" yields two UseOtherTag
		// entries, (DtoA, TagX, throw) and (DtoB, TagY, notAdd). The bracket pair must be present,
		// and each item needs three '>'-separated parts.
		String s = exceptionHandling.substring(exceptionHandling.indexOf("(") + 1, exceptionHandling.indexOf(")"));
		String[] sA = s.split("-");
		for (int i = 0; i < sA.length; i++)
		{
			String ss = sA[i];
			String[] ssA = ss.split(">");
			exceptionUseOtherTags.add(new UseOtherTag(ssA[0], ssA[1], ssA[2]));
		}

		if (exceptionUseOtherTags.size() == 0)
		{
			throw new Exception("DcmToDtoSq create UseOtherTag key found ... no values found ...");
		}

	}

	public String toString()
	{
		return "DcmToDtoSq................................................................................................ toString()\ndtoName = >" + dtoName
				+ "< dcmSqName >" + dcmSqName + "< parentDto >" + parentDto + "< converter >" + converter + "<\n" + " dcmRefNameTag >" + dcmRefNameTag
				+ "<" + "dtoDictIndex >" + dtoDictIndex + "< dcmSqIndex >" + dcmSqIndex + "< dtoDictParentIndex >" + dtoDictParentIndex + "< dcmRefNameTagIndex >"
				+ dcmRefNameTagIndex + "<\n parentDcmSq >" + parentDcmSq + "< dcmParentSqIndex >" + dcmParentSqIndex + "<" + isDcmSq;
	}

	public ArrayList getListChilds()
	{

		return listChilds;
	}

	public ArrayList getListParents()
	{

		return listParents;
	}

	public String getParentDcmSq()
	{
		return parentDcmSq;
	}

	public String getDcmSqName()
	{
		return dcmSqName;
	}

	public String getDtoName()
	{
		return dtoName;
	}

	public int getUsedExceptionHandling()
	{
		return usedExceptionHandling;
	}

	public ArrayList getExceptionUseOtherTags()
	{
		return exceptionUseOtherTags;
	}

	/**
	 * One item of a useOtherTag list: the DTOFieldDef found under tagName in the named DTO's
	 * handle, plus that item's own handling mode.
	 */
	public class UseOtherTag
	{

		private String tagName;
		private String usedExceptionHandling;
		private String dtoName;
		private DTOFieldDef dtoFieldDef;
		private int exceptionHandling = -1;

		public UseOtherTag(String dtoName, String tagName, String exceptionHandling) throws Exception
		{

			this.dtoName = dtoName;
			this.tagName = tagName;
			this.usedExceptionHandling = exceptionHandling;

			DTOBaseHandle baseHandle = dtoCreatorFacArch.getDtoCreator(dtoName).getDtoHandle();

			dtoFieldDef = baseHandle.getFieldDef(baseHandle.getFieldDefIndex(tagName));

			// Unlike the outer key, the mode here must match the whole word, ignoring case.
			if (exceptionHandling.equalsIgnoreCase("throw"))
			{
				this.exceptionHandling = ExceptionHandlingThrow;
			}
			else if (exceptionHandling.equalsIgnoreCase("notAdd"))
			{
				this.exceptionHandling = ExceptionHandlingNotAdd;
			}
			else if (exceptionHandling.equalsIgnoreCase("useOtherTag"))
			{
				this.exceptionHandling = ExceptionHandlingUseOtherTag;
			}
			else
			{
				throw new Exception("DcmToDtoSq create UseOtherTag ... unknown ID_NOT_FOUND_HANDLING " + exceptionHandling + "\n ");
			}

		}

		public DTOFieldDef getDtoFieldDef()
		{
			return dtoFieldDef;
		}

		public int getExceptionHandling()
		{
			return exceptionHandling;
		}

		public String getTagName()
		{
			return tagName;
		}

		public String getUsedExceptionHandling()
		{
			return usedExceptionHandling;
		}

		public String getDtoName()
		{
			return dtoName;
		}

	}

}
