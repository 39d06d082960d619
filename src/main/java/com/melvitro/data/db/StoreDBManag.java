/*
 * Stores incoming DTO trees in the database. It merges several DtoHolders into one, collects the
 * ids of every DTO, selects the matching stored rows, and links those rows into trees. It then
 * merges the incoming values over them, updates patient, study and series counts, and writes
 * everything with inserts or updates. flushDtoHolders is the entry point and flushToDb runs the
 * database steps. The inner select and limit classes turn the collected ids into Filters.
 * usedDtoHolder, mapIds, mapFilterElements and mapUsedInsertHandles are per-flush state that these
 * inner classes read and change directly.
 */
package com.melvitro.data.db;

import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.data.db.base.BaseLimit;
import com.melvitro.data.db.base.BaseSelectHandle;
import com.melvitro.data.db.base.DtoSelectSession;
import com.melvitro.data.db.base.InsertOrdering;
import com.melvitro.data.db.base.MergeSession;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.PreferedInsertPkValue;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.base.creator.DtoGroupCreatorHolder;
import com.melvitro.dto.base.holder.DtoHolder;
import com.melvitro.dto.base.holder.DtoHolderInfo;
import com.melvitro.dto.base.holder.ExtDtoObj;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;
import com.melvitro.dto.filter.FilterGroup;
import com.melvitro.dto.filter.FilterValue;
import com.melvitro.dto.instance.DcmHeaderDto;
import com.melvitro.dto.instance.InstanceDto;
import com.melvitro.dto.patient.PatientDto;
import com.melvitro.dto.series.SeriesDto;
import com.melvitro.dto.study.StudyDto;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Per-flush state lives in instance fields rebuilt by each flush, while the configuration is
 * static and loaded by the constructor.
 */
public class StoreDBManag { // used for storeData 
									   	   
	/**
	 * Passed as the limit by NormalLimit, so addIdsToFilter never stops early and every id lands
	 * in one filter.
	 */
	private static final int 									UNLIMITED_OR = Integer.MAX_VALUE;

	/**
	 * Supplies the creator per group index, from which addId takes insert handles and
	 * createRelations takes cached handles for filter relations.
	 */
	private DtoGroupCreatorHolder								groupCreatorHolder=new DtoGroupCreatorHolder();

	/**
	 * Static, so every instance shares it and each construction replaces it; a failed construction
	 * sets it to null, after which flushes on any instance throw.
	 */
	private static StoreDBManagCfg 							storeDBManagCfg=null;

	/**
	 * The merged holder of the current flush: set by flushDtoHolders, read by
	 * mergeSelectsToHolder, and changed in place by PatientSelectHandle.
	 */
	private DtoHolder 											usedDtoHolder=null;

	/**
	 * Keyed by "group_dict" strings; each value maps an ExtDtoObj id to the ExtDtoObj itself and
	 * is the source of ids for select filters.
	 */
	private HashMap  											mapIds=null;
	/**
	 * Maps a dict index string, without group, to the FilterElement of the current session's
	 * Filter; createRelations rebuilds it for each session.
	 */
	private HashMap 											mapFilterElements=null;
	/**
	 * Keyed like mapIds; each value is the Vector passed down a root DTO's tree in flushToDb, so
	 * it holds the handle of every new key first met under that root.
	 */
	private HashMap 											mapUsedInsertHandles=null;

	/**
	 * When false, the default, flushToDb clears the modified flags of patient and demographic DTOs
	 * before writing.
	 */
	private boolean												updatePatient=false;
	/**
	 * Handed to the first holder before merging; it decides whether null values from later holders
	 * overwrite existing ones.
	 */
	private boolean												overwriteWithNullValue=false;
	/**
	 * When true, setRelatedCountsAndHeader runs before the inserts.
	 */
	private boolean												setReleatedCounts=true;

	/**
	 * Indexed by DtoSelectSession.getUsedLimitImp(): entry 0 puts all ids into one query, and
	 * entry 1 queries in batches of getOrLimit ids.
	 */
	private BaseLimit[] 										limits=new BaseLimit[]{ new NormalLimit(),new OrLimit() };

	private ArchiveLogMessage 									log=null;


	/**
	 * Indexed by getUsedSelectHandleImp(): entry 0 returns the limit result unchanged, and entry 1
	 * also follows related-patient links.
	 */
	private BaseSelectHandle[] 									selectHandles=new BaseSelectHandle[]{ new NormalSelectHandle(),new PatientSelectHandle() };

	/**
	 * Loads the configuration; on failure it clears the static field and rethrows, so no instance
	 * is created.
	 */
	public StoreDBManag () throws Exception
	{
		try {
			storeDBManagCfg = new StoreDBManagCfg();
		} catch (Exception e) {
			storeDBManagCfg = null;
			throw e;
		}
	}
	/**
	 * The first holder in the list is merged into, stored and returned, so callers get back a
	 * mutated list element; an empty list fails at get(0). The log is kept in a field and used by
	 * every later step of this flush.
	 */
	public DtoHolder flushDtoHolders(ArrayList listHolders,ArchiveLogMessage log) throws Exception
	{
		if (storeDBManagCfg==null)
		{
			throw new Exception ("StoreDBManag storeDBManagCfg == NULL ");						
		}
		long stop=System.currentTimeMillis();

		this.log=log;

		DtoHolder usedHolder=(DtoHolder)listHolders.get(0);

		// These flags make values from the later holders overwrite those of the first one during
		// mergeDtoHolders.
		usedHolder.setMergeDtoValues(true);
		usedHolder.setOverwriteByMerge(true);
		usedHolder.setOverwriteWithNullValues(overwriteWithNullValue);

		try {
			// Starts at 1 because index 0 is the merge target.
			for (int i=1;i<listHolders.size();i++) // merge all to the first 
			{
				usedHolder.mergeDtoHolders((DtoHolder)listHolders.get(i));
			}
		} catch (Exception e) {
			throw new StoreDBManagException(StoreDBManagException.ExceptionMergeDtoHolders,e,log);
		}

		usedDtoHolder=usedHolder;
		// now store all to DB

		if(usedDtoHolder.size()>0)
		{
			// An empty merged holder skips all database work but is still returned.
			flushToDb();
		}
		log.addInfo("StoreDBManag flushDtoHolders in :"+(System.currentTimeMillis()-stop));
		return usedHolder;
	}

	/**
	 * Runs the steps in a fixed order: collect ids and handles, select stored rows, link them into
	 * trees, merge incoming values, adjust patients and counts, and then write. Each later step
	 * needs the output of the one before it. A failure is wrapped in a StoreDBManagException
	 * carrying that step's code.
	 */
	private void flushToDb() throws Exception  
	{
		if (storeDBManagCfg==null)
		{
			throw new Exception ("StoreDBManag storeDBManagCfg == NULL ");						
		}
		long stop=System.currentTimeMillis();
		Iterator it=usedDtoHolder.keySet().iterator();

		// Both maps are rebuilt here, so ids and handles from an earlier flush never reach this
		// flush's filters or inserts.
		mapIds=new HashMap();
		mapUsedInsertHandles=new HashMap();

		long stopAddIdsCreateHandles=System.currentTimeMillis();
		try {
			while (it.hasNext())
			{
				String key=it.next().toString();
				DtoBase dto=usedDtoHolder.get(key);
				// The key joins group and dict index with an underscore; for example, group 1 and
				// dict 0 give "1_0". The same form keys mapIds and the groups in
				// handleInsertSessions.
				Vector listInsertHandles=(Vector)mapUsedInsertHandles.get(dto.getDtoGroupIndex()+"_"+dto.getDtoDictIndex()+"");
				if (listInsertHandles==null)
				{
					listInsertHandles=new Vector();
					mapUsedInsertHandles.put(dto.getDtoGroupIndex()+"_"+dto.getDtoDictIndex()+"",listInsertHandles);
				}
				// addId records the root, then fillUpIds walks all of its descendants recursively,
				// so every DTO in the tree adds its id.
				addId(dto,listInsertHandles);
				fillUpIds(dto,listInsertHandles);
			}
		} catch (Exception e) {
			throw new StoreDBManagException(StoreDBManagException.ExceptionAddIdsToMapAndCreateHandles,e,log);
		}
		log.addInfo("StoreDBManag add ids to map and create handles in >"+(System.currentTimeMillis()-stopAddIdsCreateHandles));
		// The connection is released in the finally block below, whichever later step fails.
		DtoConnect connect=new DtoConnect();
		try {
			connect.create(2);
		} catch (Exception e) {
			throw new StoreDBManagException(StoreDBManagException.ExceptionDtoConnect_create,e,log);
		}
		HashMap mapResutls=new HashMap();

		long stopSelect=System.currentTimeMillis();
		try {
			try {

				ArrayList listSessions=storeDBManagCfg.getSelectSessions();
				for (int i=0;i<listSessions.size();i++)
				{
					DtoSelectSession selectSession=(DtoSelectSession)listSessions.get(i);
					// A session runs only if the first dict index in getAddIdsTo has collected ids
					// in the session's group; otherwise it is logged and skipped.
					if(mapIds.get(selectSession.getGroupIndex()+"_"+selectSession.getAddIdsTo()[0]+"")==null)
					{
						log.addInfo("StoreDBManag no ids found for selectSession >"+selectSession.getSelectSessionName());
					}else {
						ArrayList listResult=selectHandles[selectSession.getUsedSelectHandleImp()].getRsultList(selectSession,connect);
						log.addInfo("Result list size for selectSession :"+selectSession.getSelectSessionName()+", "+(listResult!=null?(listResult.size()+""):"null"));
						// Null or empty results are not stored, so later lookups by session name
						// return null for them.
						if (listResult!=null&&listResult.size()>0)
						{
							mapResutls.put(selectSession.getSelectSessionName(),listResult);	
						}
					}
				}
			} catch (Exception e) {
				throw new StoreDBManagException(StoreDBManagException.ExceptionHandleSelectSessions,e,log);
			}
			log.addInfo("StoreDBManag Handle all select sessions in "+(System.currentTimeMillis()-stopSelect));

			long stopmerge=System.currentTimeMillis();

			try {
				// mergeSelects changes the result lists in place, linking children under parents
				// before they become holder roots below.
				mergeSelects(mapResutls,storeDBManagCfg.getMergeSessions());
			} catch (Exception e) {
				throw new StoreDBManagException(StoreDBManagException.ExceptionMergeSelectSessions,e,log);
			}
			log.addInfo("StoreDBManag Handle all mergeSessions in  "+(System.currentTimeMillis()-stopmerge));

			stopmerge=System.currentTimeMillis();

			DtoHolder newDtoHolder=null;

			try {
				// The new holder holds the stored rows with the incoming values merged over them,
				// and every later step works on it.
				newDtoHolder=mergeSelectsToHolder(mapResutls,storeDBManagCfg.getMergeSelectSessionsToHolder());
			} catch (Exception e) {
				throw new StoreDBManagException(StoreDBManagException.ExceptionMergeDBSelectsToMemHolder,e,log);
			}
			log.addInfo("StoreDBManag Handle mergeSlectsToHolder in  "+(System.currentTimeMillis()-stopmerge));

			try {
				if (!updatePatient)
				{
					handleNoPatientUpdate(newDtoHolder);
				}
			} catch (Exception e) {
				throw new StoreDBManagException(StoreDBManagException.ExceptionHandleNoPatientUpdate,e,log);
			}

			try {
				if (setReleatedCounts)
				{
					setRelatedCountsAndHeader(newDtoHolder);
				}
			} catch (Exception e) {
				throw new StoreDBManagException(StoreDBManagException.ExceptionSetRelatedCounts,e,log);
			}
			stopmerge=System.currentTimeMillis();

			try {
				handleInsertSessions(newDtoHolder,connect);
			} catch (Exception e) {
				throw new StoreDBManagException(StoreDBManagException.ExceptionHandleInsertSessions,e,log);
			}
			log.addInfo("StoreDBManag Handle insertSessions in  "+(System.currentTimeMillis()-stopmerge));
		} finally{
			// Runs even when a step throws, so the connection created above is always removed.
			connect.remove();
		}

	}
	/**
	 * Only root DTOs of the holder are checked; for each PatientDto it clears all modified flags
	 * on the patient and, if present, on its demographic DTO.
	 */
	private void handleNoPatientUpdate(DtoHolder dtoHolder) {

		log.addInfo("StoreDBManag handleNoPatientUpdate setAllModifiedFields of Pat & PatDmg-Dtos to false ... ");
		Iterator it=dtoHolder.keySet().iterator();
		while (it.hasNext())
		{
			String key=it.next().toString();
			DtoBase dto=dtoHolder.get(key);
			if (dto instanceof PatientDto)
			{
				dto.setAllModifiedFields(false);
				if(((PatientDto)dto).getPatientDmgDto()!=null)
				{
					((PatientDto)dto).getPatientDmgDto().setAllModifiedFields(false);	
				}
			}
		}

	}
	/**
	 * Groups the holder's root DTOs by "group_dict" key and writes the groups named by the
	 * configured insert ordering first, in that order. The remaining groups follow in HashMap
	 * order. Each group is written with the handle Vector created for the same key in flushToDb.
	 */
	private void handleInsertSessions(DtoHolder holder,DtoConnect connect) throws Exception {

		long stop=System.currentTimeMillis();
		HashMap map=new HashMap();

		// set holder dtos per DtoDictIndex into a list
		Iterator it=holder.keySet().iterator();

		while (it.hasNext())
		{
			String key=it.next().toString();

			DtoBase dto=holder.get(key);

			ArrayList list=(ArrayList)map.get(dto.getDtoGroupIndex()+"_"+dto.getDtoDictIndex()+"");
			if (list==null)
			{
				list=new ArrayList();
				map.put(dto.getDtoGroupIndex()+"_"+dto.getDtoDictIndex()+"",list);
			}
			list.add(dto);
		}
		log.addFine("StoreDBManag copy holder to List & copy Handles to list in :"+(System.currentTimeMillis()-stop));

		ArrayList<InsertOrdering> insertOrdering=storeDBManagCfg.getInsertOrdering();

		log.addInfo("StoreDBManag handle insertOrdered dto's :"+insertOrdering);
		for (int i=0;i<insertOrdering.size();i++)
		{
			InsertOrdering insertOrder=insertOrdering.get(i);
			Vector usedHandles=(Vector)mapUsedInsertHandles.get(insertOrder.getDtoGroupIndex()+"_"+insertOrder.getDtoDictIndex()+""); // get handles created in addIds

			// A key without handles means no root DTO of that type was collected in flushToDb.
			if (usedHandles==null)
			{
				log.addInfo("StoreDBManag insertOrdered '"+insertOrder.getDtoGroupIndex()+"' handles null !! dto not used in this insert session !!");				
			}else {
				ArrayList listDtos=(ArrayList)map.get(insertOrder.getDtoGroupIndex()+"_"+insertOrder.getDtoDictIndex()+"");
				if (listDtos==null)
				{
					log.addInfo("StoreDBManag insertOrdered '"+insertOrder.getDtoGroupIndex()+"' listDtos null !! dto not used in this insert session !!");				
				}else {
					log.addInfo("StoreDBManag insertsOrUpdates ordered :"+insertOrder+", dtoCnt:"+listDtos.size());
					connect.insertsOrUpdates(listDtos,usedHandles);	
					// Removing the written group keeps the loop below from writing it a second
					// time.
					map.remove(insertOrder.getDtoGroupIndex()+"_"+insertOrder.getDtoDictIndex()+""); // clear list because List  used in insertOrd
				}
			}
		}

		log.addInfo("StoreDBManag handle not ordered inserts ... size"+map.size());

		// These are groups absent from the configured ordering; their order is that of the
		// HashMap.
		it=map.keySet().iterator();

		while (it.hasNext())
		{
			String dtoDictKey=it.next().toString();
			Vector usedHandles=(Vector)mapUsedInsertHandles.get(dtoDictKey);
			ArrayList list=(ArrayList)map.get(dtoDictKey);

			log.addInfo("StoreDBManag insertsOrUpdates ordered :"+((DTOBaseHandle)usedHandles.get(0)).getName()+", dtoCnt:"+list.size());

			connect.insertsOrUpdates(list,usedHandles);

		}

	}

	/**
	 * Builds a new holder with the same configuration and adds the results of the named sessions
	 * as roots. It then merges the incoming holder over them with overwrite on, so incoming values
	 * replace stored ones.
	 */
	private DtoHolder mergeSelectsToHolder(HashMap mapResutls, String[] selectSessionNames) throws Exception {

		DtoHolder holder=new DtoHolder(usedDtoHolder.getUsedHolderCfgStr());  // copy Cfg

		log.addInfo("StoreDBManag mergeSelectsToHolder .. (merge new received to DBSelectResults) ");

		for (int i=0;i<selectSessionNames.length;i++)
		{
			ArrayList list=(ArrayList)mapResutls.get(selectSessionNames[i]);
			if (list==null)
			{
				log.addFine("StoreDBManag mergeSelectsToHolder no selects found for >"+selectSessionNames[i]);
			}
			else {
				for (int j=0;j<list.size();j++)
				{
					holder.addRootDto((DtoBase)list.get(j));
				}
			}
		}
		// merge the received dtos into the holder with the select results

		holder.setMergeDtoValues(true);
		holder.setOverwriteByMerge(true);
		holder.mergeDtoHolders(usedDtoHolder);

		return holder;
	}

	/**
	 * For each merge step, it finds the parent and child lists in the select results and indexes
	 * the parents by a key field. Each child is attached to the parent whose key equals the
	 * child's key field. Because the results change in place, a later step can search trees built
	 * by an earlier one.
	 */
	private void mergeSelects(HashMap mapResutls,ArrayList mergeSessions) throws Exception {

		log.addInfo("StoreDBManag mergeSelects to tree ........");

		for (int i=0;i<mergeSessions.size();i++)
		{
			MergeSession mergeSession=(MergeSession)mergeSessions.get(i);
			ArrayList merges=mergeSession.getList();

			for (int j=0;j<merges.size();j++)
			{
				MergeSession.Merge merge=(MergeSession.Merge)merges.get(j);

				ArrayList parentList=findSearchResult(mapResutls,merge.getSelectSessionParent(),merge.getMergeParentDtoIndex(),merge.getDtoGroupIndex(),merge.getParentFindIndexes());

				if (parentList==null||parentList.size()==0)
				{
					log.addFine("parentList not found >"+merge.getDtoParentName());
				}else {
					ArrayList childList=findSearchResult(mapResutls,merge.getSelectSession(),merge.getMergeDtoIndex(),merge.getDtoGroupIndex(),merge.getParentFindIndexes());

					if (childList==null||childList.size()==0)
					{
						log.addFine("childList not found >"+merge.getDtoName());
					}else {

						HashMap mapParentIndex=new HashMap();

						// Parents sharing a key value keep only the last one in the index.
						indexParents(mapParentIndex,parentList,merge.getMergeParentPkIndex());

						for (int x=0;x<childList.size();x++)
						{
							DtoBase dtoChild=(DtoBase)childList.get(x);
							// The child's key field must hold a String, or this cast fails.
							String valueChild=(String)dtoChild.getDtoValue(merge.getMergePkIndex());
							DtoBase dtoParent=(DtoBase)mapParentIndex.get(valueChild);
							if (dtoParent==null)
							{
								// A child with no matching parent is logged and left unattached.
								log.addWarn("StoreDBManag.mergeSelects parent for child not found.. parentID :"+valueChild+", child :"+childList.get(x));
							}
							else{
								dtoParent.addOrSetDto(dtoChild);
							}
						}
					}
				}

			}
		}


	}

	/**
	 * Returns the session's top-level list if its first element has the wanted dict and group
	 * index; only that first element decides for the whole list. Otherwise it walks down the given
	 * child slots with findInResult. It returns null when the session has no results, the list is
	 * empty, or no slots are given.
	 */
	private ArrayList findSearchResult(HashMap mapResluts, String selectSession, int dtoDictKey,int dtoGroupIndex,int[] findIndexes) throws Exception 
	{
		ArrayList listSelectSession=(ArrayList)mapResluts.get(selectSession);
		if (listSelectSession==null)
		{
			log.addFine("StoreDBManag.findSearchResult listSelectSession is null >"+selectSession);
			return null;
		}

		if (listSelectSession.size()>0)
		{
			if(((DtoBase)listSelectSession.get(0)).getDtoDictIndex()==dtoDictKey&&((DtoBase)listSelectSession.get(0)).getDtoGroupIndex()==dtoGroupIndex)
			{
				log.addFinest("StoreDBManag StoreDBManag..  found in selectSession Root >"+listSelectSession.get(0).getClass().getName());				
				return listSelectSession;				
			}
			else if(findIndexes!=null&&findIndexes.length>0){
				ArrayList listReturn=new ArrayList();
				findInResult(listReturn,listSelectSession,findIndexes,0);

				log.addFinest("StoreDBManag  ......... result found  ...."+listReturn.size()+"  "+(listReturn.size()>0?listReturn.get(0).getClass().getName():"list size == 0"));				

				return listReturn;
			}
			else {
				log.addFinest("StoreDBManag findSearchResult ... not found findIndexes==null or findIndexes.length==0 ....");
			}


		}

		return null;
	}
	/**
	 * Recursive walk: for each DTO at level actFindIndex it reads child slot
	 * findIndexes[actFindIndex], adding the child, or all of a child list, at the last level, and
	 * descending otherwise. With findIndexes {3, 5}, slot 3 of each top DTO is read, a single DTO
	 * is wrapped into a list, and slot 5 of each of those is collected.
	 */
	private void findInResult(ArrayList listReturn,ArrayList listResult,int[] findIndexes,int actFindIndex) throws Exception 
	{
		for (int i=0;i<listResult.size();i++ )
		{
			if (actFindIndex>=findIndexes.length)return;

			DtoBase dtoBase=(DtoBase)listResult.get(i);

			Object element=dtoBase.getDto(findIndexes[actFindIndex]);

			if (actFindIndex==findIndexes.length-1) // last index
			{
				if (element instanceof ArrayList)
				{
					listReturn.addAll((ArrayList)element);
				}
				else 
				{
					listReturn.add(element);
				}
			}
			else {
				if (element instanceof ArrayList)
				{
					findInResult(listReturn,(ArrayList)element,findIndexes,actFindIndex+1);
				}
				else { // make it an array list !

					ArrayList list=new ArrayList();
					list.add(element);
					findInResult(listReturn,list,findIndexes,actFindIndex+1);
				}
			}

		}
	}
	/**
	 * Keys each parent by the value in field pkIndex, for lookup by the child's matching field.
	 */
	private void indexParents(HashMap mapIndex,ArrayList listParents,int pkIndex) {
		for (int j=0;j<listParents.size();j++)
		{
			DtoBase dto=(DtoBase)listParents.get(j);
			mapIndex.put(dto.getDtoValue(pkIndex),dto);
		}

	}
	/**
	 * Builds a new Filter for one select session and resets mapFilterElements; relations whose
	 * group and dict have no collected ids are skipped. A join relation looks up its parent's
	 * element by dict index, so a parent relation must appear in the list before its children.
	 */
	private Filter createRelations(DtoSelectSession selectSession) throws Exception 
	{
		mapFilterElements=new HashMap();
		Filter f=new Filter();
		f.setOutPutListener(log);
		ArrayList listRelations=selectSession.getRelations();

		for (int i=0;i<listRelations.size();i++)
		{
			DtoSelectSession.Relation relation=(DtoSelectSession.Relation)listRelations.get(i);

			if(!mapIds.containsKey(relation.getDtoGroupIndex()+"_"+relation.getDtoDictIndex()+""))
			{
				log.addFinest("StoreDBManag.createRelations no ids found for >"+relation.getDtoName());
				continue;
			}

			if (relation.getWhereIndex()==DtoSelectSession.FetchResultAndRelation) // created on Filter class 
			{
				mapFilterElements.put(relation.getDtoDictIndex()+"",
						f.createFetchResultAndRelation(
								groupCreatorHolder.getCreatorFac(relation.getDtoGroupIndex()).getDtoCreator(relation.getDtoDictIndex()).getCachedDtoHandle()));
				log.addFinest("add FetchResultAndRelation >"+relation.getDtoName());
			}
			else if (relation.getWhereIndex()==DtoSelectSession.FetchResultAndRelationJoin) // added on freshly created FilterElments
			{
				mapFilterElements.put(relation.getDtoDictIndex()+"",
						f.createFetchResultAndRelationJoin(
								(FilterElement)mapFilterElements.get(relation.getParentDtoDictIndex()+""),
								groupCreatorHolder.getCreatorFac(relation.getDtoGroupIndex()).getDtoCreator(relation.getDtoDictIndex()).getCachedDtoHandle()));
				log.addFinest("add FetchResultAndRelationJoin >"+relation.getDtoName()+" with filterElem from >"+relation.getParent());
			}

		}
		return f;
	}

	/**
	 * Adds one OR group per ExtDtoObj, and each group ANDs that object's id fields. For example,
	 * id fields {0, 2} with values {A, B} give (field 0 = A AND field 2 = B) OR the next group. It
	 * returns true once limit groups are added, so the caller can query and call again with the
	 * same iterator, and false when the iterator is exhausted.
	 */
	private boolean addIdsToFilter(FilterElement fElem, Iterator it, int dtoDictIndex,int limit) {
		int i=0;
		while(it.hasNext())
		{
			// The check comes before next(), so no id is consumed past the limit; with limit 2 and
			// 5 ids, three calls add 2, 2 and 1 groups and return true, true and false.
			if (i>=limit)return true;
			ExtDtoObj extObj=(ExtDtoObj)it.next();
			int[] ids=extObj.getIdsIndex();
			Object[] values=extObj.getIds();
			FilterGroup filterGroup=null;
			for (int j=0;j<ids.length;j++)
			{
				FilterValue fv=new FilterValue(ids[j],"=",values[j]);
				if (j==0)
				{
					filterGroup=fElem.createORFilterGroup(fv);
				}else {
					filterGroup.setANDValue(fv);
				}
			}
			i++;
		}
		return false;
	}

	/**
	 * The first DTO of a group/dict key creates its id map and one insert handle, which goes into
	 * the given Vector; later DTOs only add their id. A repeated id replaces the earlier
	 * ExtDtoObj.
	 */
	private void addId(DtoBase dto,Vector listInsertHandles) throws Exception 
	{
		HashMap mapDtoIds=(HashMap)mapIds.get(dto.getDtoGroupIndex()+"_"+dto.getDtoDictIndex()+"");

		if (mapDtoIds==null)
		{
			mapDtoIds=new HashMap();
			mapIds.put(dto.getDtoGroupIndex()+"_"+dto.getDtoDictIndex()+"",mapDtoIds);
			DTOBaseHandle handle=groupCreatorHolder.getCreatorFac(dto.getDtoGroupIndex()).getDtoCreator(dto.getDtoDictIndex()).getDtoHandle();
			handle.setOutPutListener(log);
			listInsertHandles.add(handle);			
		}

		ExtDtoObj extObj=(ExtDtoObj)dto.getExtObj();
		mapDtoIds.put(extObj.getID(),extObj);

	}
	/**
	 * Child slots are the first getChildEndIndex entries of getChildsParents, each holding
	 * nothing, one DTO or a list of DTOs. Every descendant uses the root's handle Vector.
	 */
	private void fillUpIds(DtoBase dto,Vector listInsertHandles) throws Exception 
	{
		Object[] childsParents=dto.getChildsParents();

		for (int i=0;i<dto.getChildEndIndex();i++)
		{
			Object child=childsParents[i];
			if (child!=null)
			{
				if(child instanceof ArrayList)
				{
					ArrayList list=(ArrayList)child;
					int size=list.size();
					for (int j=0;j<size;j++)
					{
						DtoBase dtoB=(DtoBase)list.get(j);
						addId(dtoB,listInsertHandles);
						fillUpIds(dtoB,listInsertHandles);
					}
				}else {
					DtoBase dtoB=(DtoBase)child;
					addId(dtoB,listInsertHandles);
					fillUpIds(dtoB,listInsertHandles);
				}
			}
		}

	}
	/**
	 * For each root patient it walks studies, series and instances. A DTO with a null pk counts as
	 * new: it gets the current time as store time and raises the counts of its ancestors. Each
	 * count becomes the stored value plus the new children, and the stored value is read only when
	 * the DTO already has a pk. One instance missing a required field aborts the flush.
	 */
	private void setRelatedCountsAndHeader(DtoHolder dtoHolder) throws Exception 
	{
		log.addInfo("StoreDBManag setRelatedCountsAndHeader ...");
		// One timestamp is shared by every new DTO of this flush.
		Date actDateTime=Calendar.getInstance().getTime();
		Iterator it=dtoHolder.keySet().iterator();

		while (it.hasNext())
		{
			String key=it.next().toString();
			DtoBase dto=dtoHolder.get(key);

			if (dto instanceof PatientDto)
			{
				PatientDto patDto=(PatientDto)dto;
				int patRelSty=0, patRelSer=0, patRelInst=0;

				ArrayList listSty=patDto.getStudies();

				for (int styIndex=0;styIndex<listSty.size();styIndex++)
				{
					StudyDto styDto=(StudyDto)listSty.get(styIndex);
					styDto.updateModInStudy();
					int styRelSer=0, styRelInst=0;
					if(styDto.getPk()==null)
					{
						styDto.setStoreDateTime(actDateTime);
						patRelSty++;
					}

					ArrayList listSer=styDto.getSeries();

					for (int serIndex=0;serIndex<listSer.size();serIndex++)
					{
						SeriesDto serDto=(SeriesDto)listSer.get(serIndex);
						int serRelInst=0;
						if(serDto.getPk()==null)
						{
							patRelSer++;
							styRelSer++;
						}

						ArrayList listInst=serDto.getInstances();

						for (int x=0;x<listInst.size();x++)
						{
							InstanceDto insDto=(InstanceDto)listInst.get(x);
							
							// Fields 12, 26 and 27 must be non-null and non-empty on every
							// instance, new or stored; the first missing one throws.
							if (isEmpty(insDto,12))
							{

								throw new Exception("Md5List of InstanceDto is empty ! ( ?? found on FS but not in DB ?? ) "+insDto);								
							}
							if (isEmpty(insDto,26))
							{

								throw new Exception("FlList of InstanceDto is empty ! ( ?? found on FS but not in DB ?? ) "+insDto);								
							}
							if (isEmpty(insDto,27))
							{
								throw new Exception("TsxList of InstanceDto is empty ! ( ?? found on FS but not in DB ?? ) "+insDto);								
							}
							
							
							
							if (insDto.getPk()==null) 
							{
								insDto.setStoreDateTime(actDateTime);

								DcmHeaderDto header=insDto.getDcmHeader();

								if (header!=null)
								{
									try {
										// The new instance has no pk yet, so header fields 0 and 2
										// get PreferedInsertPkValue objects referring to the
										// instance (suffix "h") and to the series. A failure here
										// is only logged.
										header.setDtoValueFast(0,new PreferedInsertPkValue(insDto,0,"h"));
										header.setDtoValueFast(2,new PreferedInsertPkValue(serDto,0,""));									
									} catch (Exception e) {
										log.addError("Error set PreferedPkValue for DcmHeaderDto ",e);
									}
								}
								patRelInst++;
								styRelInst++;
								serRelInst++;
							}

							else {

								DcmHeaderDto header=insDto.getDcmHeader();

								if (header!=null)
								{
									// A stored instance with pk "42" gives header pk "42h"; all
									// flags are cleared, and then only field 4 is marked modified.
									header.setPk(insDto.getPk()+"h");
									header.setInstancePK(insDto.getPk());
									header.setSeriesPK(serDto.getPk());
									header.setAllModifiedFields(false);
									header.setModifiedField(4,true);
								}
							}
						}

						// The series' store time is set only after its instances are counted, and
						// only when the series is new.
						if(serDto.getPk()==null) serDto.setStoreDateTime(actDateTime);

						int serInst=0; 
						if(serDto.getPk()!=null && serDto.getNumberOfSeriesRelatedInstances()!=null)
						{
							serInst=serDto.getNumberOfSeriesRelatedInstancesIntValue();
						}
						// Stored count plus new rows, with a missing or unstored count taken as 0. A
						// series with 5 stored instances and 2 new ones gets 7. The setter runs
						// only when the value changes.
						int val=serInst+serRelInst;
						if(serInst!=val)
						{
							if(log.shouldLogFine())log.addFine("StoreDBManag setRelatedCountsAndHeader upd setNumberOfSeriesRelatedInstances TO :"+val);
							serDto.setNumberOfSeriesRelatedInstances(val);
						}
					}

					int stySer=0; 
					if(styDto.getPk()!=null && styDto.getNumberOfStudyRelatedSeries()!=null)
					{
						stySer=styDto.getNumberOfStudyRelatedSeriesIntValue();

					}
					// A stored study with 3 series that receives 1 new series gets 4, which is
					// written to both series fields.
					int val=stySer+styRelSer;
					if(stySer!=val)
					{
						if(log.shouldLogFine())log.addFine("StoreDBManag setRelatedCountsAndHeader upd setNumberOfStudyRelatedSeries & setSeriesInStudy TO :"+val);
						styDto.setNumberOfStudyRelatedSeries(val);
						styDto.setSeriesInStudy(val);				
					}

					int styInst=0; 
					if(styDto.getPk()!=null && styDto.getNumberOfStudyRelatedInstances()!=null)
					{
						styInst=styDto.getNumberOfStudyRelatedInstancesIntValue();	
					}
					// New instances under this study are added to its stored instance count, or to
					// 0 for a new study.
					val=styInst+styRelInst;

					if(styInst!=val)
					{
						if(log.shouldLogFine())log.addFine("StoreDBManag setRelatedCountsAndHeader upd setNumberOfStudyRelatedInstances TO :"+val);
						styDto.setNumberOfStudyRelatedInstances(styInst+styRelInst);
					}
				}

				// The patient's store time is set only when the patient itself is new.
				if(patDto.getPk()==null) patDto.setStoreDateTime(actDateTime);

				int patSty=0; 
				if(patDto.getPk()!=null && patDto.getNumberOfRelatedStudies()!=null)
				{
					patSty=patDto.getNumberOfRelatedStudiesIntValue();

				}

				// A new patient starts from 0, so 2 new studies make the count 2; a stored patient
				// with 5 studies and no new ones is left unchanged.
				int val=patSty+patRelSty;
				if(patSty!=val)
				{
					if(log.shouldLogFine())log.addFine("StoreDBManag setRelatedCountsAndHeader upd setNumberOfRelatedStudies TO :"+val);
					patDto.setNumberOfRelatedStudies(val);					
				}


				int patSer=0; 
				if(patDto.getPk()!=null && patDto.getNumberOfPatientRelatedSeries()!=null)
				{
					patSer=patDto.getNumberOfPatientRelatedSeriesIntValue();

				}
				val=patSer+patRelSer;

				if(patSer!=val)
				{
					if(log.shouldLogFine())log.addFine("StoreDBManag setRelatedCountsAndHeader upd setNumberOfPatientRelatedSeries TO :"+val);
					patDto.setNumberOfPatientRelatedSeries(val);
				}

				int patInst=0; 
				if(patDto.getPk()!=null && patDto.getNumberOfPatientRelatedInstances()!=null)
				{
					patInst=patDto.getNumberOfPatientRelatedInstancesIntValue();
				}
				val=patInst+patRelInst;

				if(patInst!=val)
				{
					if(log.shouldLogFine())log.addFine("StoreDBManag setRelatedCountsAndHeader upd setNumberOfPatientRelatedInstances TO :"+val);
					patDto.setNumberOfPatientRelatedInstances(val);
				}
			}

		}
	}
	/**
	 * Puts every collected id of each addIdsTo dict index into the matching filter element and
	 * runs a single query.
	 */
	class NormalLimit extends BaseLimit
	{
		@SuppressWarnings("unchecked")
		public ArrayList getRsultList(DtoSelectSession selectSession, DtoConnect connect) throws Exception {

			Filter f=createRelations(selectSession);
			setIdsToFilter(selectSession);

			DtoSqlFetcher fetcher=new DtoSqlFetcher(connect,f);
			return fetcher.all();
		}
		private void setIdsToFilter(DtoSelectSession selectSession) throws Exception {
			int[] addIdsTo = selectSession.getAddIdsTo();
			for (int i=0;i<addIdsTo.length;i++)
			{
				if (mapFilterElements.containsKey(addIdsTo[i]+""))
				{
					HashMap mapDtoids=(HashMap)mapIds.get(selectSession.getGroupIndex()+"_"+addIdsTo[i]+"");
					addIdsToFilter((FilterElement)mapFilterElements.get(addIdsTo[i]+""),mapDtoids.values().iterator(),addIdsTo[i],UNLIMITED_OR);
				}
				else throw new Exception ("fatal StoreDBManag Error no FilterElement for Dto found  \r\n no id for a main Dto found >>>>>>"+selectSession.getAddIds());
			}	
		}				
	}		
	/**
	 * Uses only the first addIdsTo index and queries in batches of getOrLimit ids. After each
	 * query it clears the element so the next batch starts empty, and it gathers all rows into one
	 * list.
	 */
	class OrLimit extends BaseLimit
	{

		@SuppressWarnings("unchecked")
		public ArrayList getRsultList(DtoSelectSession selectSession, DtoConnect connect) throws Exception {

			Filter f=createRelations(selectSession);

			int dtoDictIndex=selectSession.getAddIdsTo()[0];
			FilterElement usedFelem=(FilterElement)mapFilterElements.get(dtoDictIndex+"");
			Iterator it=((HashMap)mapIds.get(selectSession.getGroupIndex()+"_"+dtoDictIndex+"")).values().iterator();
			ArrayList tmpList=new ArrayList();

			boolean run=true;
			while(run)
			{
				// The loop repeats while addIdsToFilter reports a full batch with ids possibly
				// left.
				run=addIdsToFilter(usedFelem,it,dtoDictIndex,selectSession.getOrLimit());
				DtoSqlFetcher fetcher=new DtoSqlFetcher(connect,f);
				tmpList.addAll(fetcher.all());

				usedFelem.clearFilterElement();					
			}

			return tmpList;
		}				
	}
	class NormalSelectHandle extends BaseSelectHandle
	{
		public ArrayList getRsultList(DtoSelectSession selectSession, DtoConnect connect) throws Exception {

			// Delegates to the limit strategy chosen by the session.
			return limits[selectSession.getUsedLimitImp()].getRsultList(selectSession,connect);

		}
	}			
	/**
	 * After the normal fetch, it replaces each patient whose row points to a related patient pk.
	 * The related row is fetched by that pk, its values are copied into the in-memory patient, and
	 * the holder entry is rekeyed. This repeats while fetched rows point further. Only patients
	 * without a related pk are returned.
	 */
	class PatientSelectHandle extends BaseSelectHandle
	{
		/**
		 * Id field layout of the merged holder; entry [1][0] supplies the id fields used to key
		 * patient DTOs.
		 */
		private DtoHolderInfo[][]  								dtoHolderInfos=null;

		public ArrayList getRsultList(DtoSelectSession selectSession, DtoConnect connect) throws Exception 
		{

			ArrayList list=limits[selectSession.getUsedLimitImp()].getRsultList(selectSession,connect);

			dtoHolderInfos=usedDtoHolder.getUsedHolderInfos();
			
			HashMap  map=new HashMap();

			_replaceMap(map,list); 	

			ReleatedInfo releatedPatInfo;

			ArrayList realPatL=new ArrayList();
						
			while(list.size()>0)
			{
				releatedPatInfo=_replaceRelatedPatient(list,realPatL);

				HashMap wrongPatM=releatedPatInfo.wrongPatMap;

				if(wrongPatM.size()==0)
				{
					break;
				}

				log.addInfo("Found Related Patients:"+wrongPatM.size()+"  replace the orig. ids with the ids fro the related one ....");

				// Overwrites the ids under key "1_0" with the related pks, so the next query
				// selects the related patients instead.
				mapIds.put("1_0",wrongPatM);

				list=limits[selectSession.getUsedLimitImp()].getRsultList(selectSession,connect);

				// Each related pk must give exactly one row, or the flush aborts.
				if(list==null||list.size()==0||wrongPatM.size()!=list.size())
				{
					throw new Exception("handlePatientSelect: No Patient found with RelationPK >"+wrongPatM+"   list >"+list);					
				}

				replacePatInMem( releatedPatInfo.oldPatobj,list);

				_replaceMap(map,list); 	
			}

			return realPatL;
		}

		/**
		 * For each patient whose pk was switched to its related pk, it finds the holder entry by
		 * the id built from that patient's configured id fields. It copies values and the
		 * demographic DTO from the fetched patient with the same pk, clears all modified flags,
		 * and stores the entry again under the id recomputed from the new values.
		 */
		private void replacePatInMem(ArrayList oldPatobj, ArrayList newPatobj) throws Exception {

			for (int i=0;i<oldPatobj.size();i++)
			{
				PatientDto pat=(PatientDto)oldPatobj.get(i);

				ExtDtoObj extDtoObj=new ExtDtoObj(pat,dtoHolderInfos[1][0].getIdsIndex());

				PatientDto oldPatDto=(PatientDto)usedDtoHolder.get(extDtoObj.id);

				PatientDto newPat=getNewPat(pat.getPk(),newPatobj);

				if(newPat==null)  
				{
					throw new Exception("replacePatInMem newPat not found \noldPatobj >"+oldPatobj+"  \nnewPatobj >"+newPatobj);										
				}

				oldPatDto.setValues(newPat.getValues());
				oldPatDto.setPatientDmgDto(newPat.getPatientDmgDto());

				oldPatDto.setAllModifiedFields(false);

				usedDtoHolder.remove(extDtoObj.id);

				extDtoObj.renewId(oldPatDto);
				
				usedDtoHolder.put(extDtoObj.id,oldPatDto);
			}

		}
		/**
		 * Linear search by pk; returns null when no fetched patient matches.
		 */
		private PatientDto getNewPat(String patPK,ArrayList newPatobj) {

			for (int i=0;i<newPatobj.size();i++)
			{
				PatientDto pat=(PatientDto)newPatobj.get(i);

				if(pat.getPk().equals(patPK))
				{
					return pat;
				}
			}
			return null;
		}
		
		/**
		 * Keeps a map of patient id to current patient: if a fetched patient's pk equals an
		 * entry's related pk, that entry is pointed at it; otherwise it is added under its own id.
		 */
		private void _replaceMap(HashMap map, ArrayList list) throws Exception {

			for (int i=0;i<list.size();i++)
			{
				boolean found=false;
				PatientDto pat=(PatientDto)list.get(i);
				String value=pat.getPk();

				ExtDtoObj extDtoObj=new ExtDtoObj(pat,dtoHolderInfos[1][0].getIdsIndex());

				Iterator it=map.keySet().iterator();
				while (it.hasNext())
				{
					String key=(String)it.next();

					PatientDto valuePatDto=(PatientDto)map.get(key);

					String relPatPk=valuePatDto.getRelatedPatientPK();

					if(relPatPk==null||relPatPk.length()==0)
					{
						continue;
					}

					if (value.equals(valuePatDto.getRelatedPatientPK()))
					{
						map.put(key,pat);   // change the realted PK to the one of the new found releated
						found=true;
						break;
					}
				}
				if(!found)
				{
					map.put(extDtoObj.id,pat);
				}
			}

		}
		/**
		 * Splits the list into patients without a related pk, appended to realPatL, and patients
		 * with one. The second group has its pk replaced by the related pk, is keyed by that value
		 * for the next query, and is kept for replacePatInMem.
		 */
		private ReleatedInfo _replaceRelatedPatient( ArrayList list,ArrayList realPatL) throws Exception 
		{
			HashMap wrongPatMap=new HashMap();

			ReleatedInfo releatedInfo=new ReleatedInfo();

			for (int i=0;i<list.size();i++)
			{
				PatientDto pat=(PatientDto)list.get(i);

				String relPk=pat.getRelatedPatientPK();

				String pk=pat.getPk();
								
				// A patient related to itself would make the loop refetch the same row forever, so
				// it aborts.
				if(pk.equals(relPk))
				{
					throw new Exception("Fatal ERROR: RelatedPK EQUALS PatientPK -> "+pat);
				}
				
				if(pat.getRelatedPatientPK()!=null)  // is a pat with related pat
				{
					int[] ids={0};

					// The same object goes into oldPatobj, so getNewPat later matches it against
					// fetched rows by this related pk.
					pat.setPk(pat.getRelatedPatientPK());

					ExtDtoObj extDtoObj=new ExtDtoObj(pat,ids);
					wrongPatMap.put(extDtoObj.getID(),extDtoObj);

					releatedInfo.oldPatobj.add(pat);

				}else realPatL.add(pat); 
			}

			releatedInfo.wrongPatMap=wrongPatMap;
			return releatedInfo;
		}

		/**
		 * Result of one split: ids of the related pks to fetch, and the patients that point to
		 * them.
		 */
		class ReleatedInfo
		{
			HashMap 											wrongPatMap=null;

			ArrayList 											oldPatobj=new ArrayList();
		}
	}
	/**
	 * Takes effect for flushes started after the call; true keeps the modified flags of incoming
	 * patient data.
	 */
	public void setUpdatePatient(boolean updatePatient) 
	{
		this.updatePatient = updatePatient;
	}
	/**
	 * A value counts as empty when it is null or its string form has length 0.
	 */
	private boolean isEmpty(DtoBase dto,int fieldIndex) {
		if(dto.getDtoValue(fieldIndex)==null || (dto.getDtoValue(fieldIndex)+"").length()==0)
		{
			return true;
		}
		return false;
	}
	public boolean isOverwriteWithNullValue() {
		return overwriteWithNullValue;
	}

	/**
	 * Read by flushDtoHolders when it sets up the first holder, so it must be set before that
	 * call.
	 */
	public void setOverwriteWithNullValue(boolean overwriteWithNullValue) {
		this.overwriteWithNullValue = overwriteWithNullValue;
	}
}
