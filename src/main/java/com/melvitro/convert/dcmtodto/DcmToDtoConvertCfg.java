/*
 * Loads a named DICOM-to-DTO mapping configuration and turns it into a tree of DcmToDtoSq entries
 * plus a list of DTO names to return. The constructor makes sure a config file exists on disk,
 * copying the bundled classpath resource there when it is missing. It then hands the file's stream
 * to readCfg, which splits the text into '#'-terminated entries. RETURNDTOS entries are resolved
 * through the DtoCreatorFacArchive to dictionary indices. All other entries become DcmToDtoSq
 * objects registered in a DcmTreeInfo, whose top-level list is kept as dcmTree.
 */
package com.melvitro.convert.dcmtodto;

import com.spirit.xds.codes.mapping.ArchiveCodeMapper;
import com.melvitro.convert.base.DcmTreeInfo;
import com.melvitro.dto.creator.DtoCreatorFacArchive;
import com.melvitro.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.log4j.Category;

public class DcmToDtoConvertCfg
{

	private DcmTreeInfo dcmTreeInfo= new DcmTreeInfo();

	ArrayList dcmTree;

	private static final java.lang.String propsName = "com/melvitro/convert/dcmtodto/DcmToDto.";

	private final static java.io.File dcmToDtoDir = ArchiveCodeMapper.instance().getPropFile("DcmToDtoCfg", "DcmToDtoCfg", "|DcmToDtoCfg");

	int[] returnDtosIndex;
	private String[] returnDtos;

	private static Category sysLog = Category.getInstance("spirit.archive.Cfg");

	public DcmToDtoConvertCfg(final String cfgName, final DtoCreatorFacArchive dtoCreatorFacArch) throws Exception
	{
		long stop=System.currentTimeMillis();

		InputStream is = null;

		try
		{

			if (!dcmToDtoDir.exists())
			{
				dcmToDtoDir.mkdirs();
			}

			File dcmToDtoFile = new File(dcmToDtoDir, "DcmToDto." + cfgName);

			// An existing file is used as it stands; the resource is copied only when the file is
			// missing.
			if (!dcmToDtoFile.exists()){
				System.out.println("DcmToDtoConvertCfg not exists on disc try to write >"+dcmToDtoFile.getAbsolutePath());
				Util.copyResourceToFile(propsName + cfgName, dcmToDtoFile);
			}else{
				System.out.println("DcmToDtoConvertCfg file exists on disc >"+dcmToDtoFile.getAbsolutePath());
			}

			// Fails when the copy did not produce a file or produced an empty one.
			if ((!dcmToDtoFile.exists()) || (dcmToDtoFile.length() == 0))
			{
				throw new Exception("DcmToDtoConvertCfg file not found > " + dcmToDtoFile.getAbsolutePath());
			}

			is = new FileInputStream(dcmToDtoFile);

			readCfg(is,dtoCreatorFacArch);

			sysLog.info("DcmToDtoConvertCfg config loaded ....");

		}
		finally
		{
			if (is != null)
			{
				is.close();
			}
		}

		sysLog.info("DcmToDtoConvertCfg set config in >"+(System.currentTimeMillis()-stop));

	}

	/**
	 * 
	 * @param in
	 * @throws Exception
	 */
	private void readCfg(InputStream in,DtoCreatorFacArchive dtoCreatorFacArch) throws Exception{

		StringBuffer sb=new StringBuffer();

		//lade cfg in sb
		while (in.available() > 0)
		{
			byte[] b = new byte[in.available()];
			in.read(b);
			sb.append(new String(b));
		}

		DcmToDtoSq dcmToDtoSq=null;
		//loop and get all # config entries and convert them to DcmToDtoSq
		String s;
		// Text after the last '#' is never parsed, so each entry, including the final one, must
		// end with '#'.
		while (sb.indexOf("#")>-1){
			s=sb.substring(0,sb.indexOf("#")).trim();

			if (s.startsWith("RETURNDTOS")){
				setReturnDtos(s,dtoCreatorFacArch);
				sb=sb.replace(0,sb.indexOf("#")+1, "");
				continue;
			}

			dcmToDtoSq=new DcmToDtoSq(s,dtoCreatorFacArch);

			//add to dcmTreeInfo only if its no comment
			if ( dcmToDtoSq.dtoName!=null ){
				dcmTreeInfo.addDcmSq(dcmToDtoSq);
			}
			
			sb=sb.replace(0,sb.indexOf("#")+1, "");

		}

		//get the tree
		dcmTree=dcmTreeInfo.getDcmTree();
	}

	private void setReturnDtos(String s,DtoCreatorFacArchive dtoCreatorFacArch) {
		// For example, "RETURNDTOS=StudyDto,SeriesDto" gives the names {StudyDto, SeriesDto} and
		// their dictionary indices in the same order.
		s=s.replaceAll("RETURNDTOS=", "");
		returnDtos=s.split(",");

		returnDtosIndex=new int[returnDtos.length];
		for (int i=0;i<returnDtos.length;i++){
	    	returnDtosIndex[i]=dtoCreatorFacArch.getDtoCreator(returnDtos[i]).getDtoHandle().getDtoDictIndex();
		}
	}


	public String[] getReturnDtos() {
		return returnDtos;
	}

}
