/*
 * Loads the StoreDBManag settings once, in the constructor, from a file in a directory resolved
 * through ArchiveCodeMapper, first copying the bundled resource there if no file exists. The text
 * is split into '#'-terminated entries, and each entry is matched by prefix to build the select
 * sessions, the merge sessions, the DTOHOLDER_SELECTSESSION_MERGE name list and the
 * INSERT_ORDERING list. The getters hand out the live lists rather than copies, so callers share
 * the parsed state and can change it.
 */
package com.melvitro.data.db;

import com.spirit.xds.codes.mapping.ArchiveCodeMapper;
import com.melvitro.data.db.base.DtoSelectSession;
import com.melvitro.data.db.base.InsertOrdering;
import com.melvitro.data.db.base.MergeSession;
import com.melvitro.dto.base.creator.BaseDtoCreator;
import com.melvitro.dto.base.creator.DtoGroupCreatorFac;
import com.melvitro.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.log4j.Category;

public class StoreDBManagCfg {

	private static final String propsName = "com/melvitro/data/db/StoreDBManag";
	
	private ArrayList selectSessions = new ArrayList();

	private ArrayList mergeSessions = new ArrayList();
	
	private ArrayList<InsertOrdering> insertOrdering = new ArrayList<InsertOrdering>();
	
	/**
	 * Resolved once when the class loads, so every instance reads the same directory.
	 */
	private static final File dbManagDir = ArchiveCodeMapper.instance().getPropFile("StoreDBManagCfg", "StoreDBManagCfg", "|StoreDBManagCfg");

	private String[] mergeSelectSessionsToHolder = new String[0];

	private static Category sysLog = Category.getInstance("spirit.archive.Cfg");
	
	
	public StoreDBManagCfg() throws Exception {
		long stop = System.currentTimeMillis();
		InputStream is = null;
		try {
			
			if (!dbManagDir.exists()) {
				dbManagDir.mkdirs();
			}
			File dbManagFile = new File(dbManagDir, "StoreDBManag");

			if (!dbManagFile.exists()) {
				sysLog.info("StoreDBManagCfg not exists on disc try to write >"
						+ dbManagFile.getAbsolutePath());
				Util.copyResourceToFile(propsName, dbManagFile);
			}else{
				sysLog.info("StoreDBManagCfg file exists on disc >"
				 + dbManagFile.getAbsolutePath());
			}

			// Checked again after the copy, since the copy may leave no file or an empty one.
			if (!dbManagFile.exists() || dbManagFile.length() == 0) {
				throw new Exception(
						"StoreDBManagCfg file not found > "
								+ dbManagFile.getAbsolutePath());
			}

			is = new FileInputStream(dbManagFile);

			readCfg(is);
			
			sysLog.info("StoreDBManagCfg config loaded ....");
		} catch (Exception e) {
			// On any load or parse error all three lists are emptied and the error is thrown on, so
			// no caller works with an empty or partial config.
			insertOrdering.clear();
			mergeSessions.clear();
			selectSessions.clear();
			e.printStackTrace();
			throw e;
		}finally{
			if (is != null) {
				is.close();
			}
		}
		sysLog.info("StoreDBManagCfg set config in >" + (System.currentTimeMillis() - stop));
	}
	
	
	
	/**
	 * Reads the whole stream into one buffer, then consumes it entry by entry up to each '#'; text
	 * after the last '#' is never parsed, so every entry must end with '#'.
	 */
	private void readCfg(InputStream in) throws Exception {
		StringBuffer sb = new StringBuffer();
		byte[] b = null;
		while (in.available() > 0) {
			b = new byte[in.available()];
			in.read(b);
			sb.append(new String(b));
		}
		String s = null;
		String ss = null;
		
		int cnt = 0;
		int mergeCnt = 0;
		
		while (sb.indexOf("#") > -1) {
			s = sb.substring(0, sb.indexOf("#")).trim();
			
			// Sessions must be numbered from 0 in file order: with SELECT_SESSION_0 followed by
			// SELECT_SESSION_2, the second entry is skipped because the counter is still 1.
			if (s.startsWith("SELECT_SESSION_" + cnt)) {
				selectSessions.add(new DtoSelectSession(s));
				cnt++;
			}
			
			// Same numbering rule as the select sessions, with its own counter.
			if (s.startsWith("MERGE_SESSION_" + mergeCnt)) {
				mergeSessions.add(new MergeSession(s));
				mergeCnt++;
			}
			
			if ( s.startsWith("DTOHOLDER_SELECTSESSION_MERGE") ){
				ss = s.substring(s.indexOf("=") + 1, s.length()).trim();
				// A later entry replaces the names from an earlier one; with no such entry the
				// array stays empty.
				mergeSelectSessionsToHolder = ss.split(","); 
			}
			
			// For example 'INSERT_ORDERING = Grp.DtoA,Grp.DtoB' adds two entries in that order,
			// each resolved through the group's creator; a name without exactly one dot, or an
			// unknown dto, aborts loading.
			if ( s.startsWith("INSERT_ORDERING") ){
				ss = s.substring(s.indexOf("=") + 1, s.length()).trim();
				String[] dtos = ss.split(","); 
				String[] grDto;
				BaseDtoCreator crea;
				for ( int i  = 0; i < dtos.length; i++ ){
					sysLog.info("dtos[i] :" + dtos[i]);
					grDto = dtos[i].split("\\.");
					if ( grDto.length != 2 ){
						throw new Exception("Dto Info for INSERT_ORDERING length != 2 ??? " 
								+ dtos[i] + ", should be DtoGroup.DtoName" );
					}
					crea  = DtoGroupCreatorFac.getCreatorFac(grDto[0]).getDtoCreator(grDto[1]);
					if ( crea == null ){
						throw new Exception("INSERT_ORDERING ----- Dto ? >" + dtos[i]);
					}
					insertOrdering.add(new InsertOrdering(crea.getDtoHandle().getDtoGroupIndex(),
							crea.getDtoHandle().getDtoDictIndex(),
							crea.getDtoHandle().getName()));
				}
			}
			
			
			// Drops the handled entry and its '#', so the loop ends once no '#' remains.
			sb = sb.replace(0, sb.indexOf("#") + 1, "");
		}
		
	}

	public ArrayList getSelectSessions() {
		return selectSessions;
	}

	public ArrayList getMergeSessions() {
		return mergeSessions;
	}

	public String[] getMergeSelectSessionsToHolder() {
		return mergeSelectSessionsToHolder;
	}



	public ArrayList<InsertOrdering> getInsertOrdering() {
		return insertOrdering;
	}



}
