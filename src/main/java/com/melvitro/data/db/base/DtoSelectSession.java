/*
 * Parses one SELECT_SESSION_ config entry into a named list of Relation objects plus optional
 * IDS_ADD, SELECT_HANDLE and OR_LIMIT settings, resolving every dto name to a dictionary index
 * through DtoGroupCreatorFac for the entry's group. All parsing runs in the constructor, which
 * consumes the entry from left to right, and the getters then expose the result. An entry that
 * starts with '//' or is 3 characters or shorter leaves every field at its default.
 */
package com.melvitro.data.db.base;

import com.melvitro.dto.base.creator.DtoGroupCreatorFac;

import java.util.ArrayList;

public class DtoSelectSession {

	public static final int FetchResultAndRelation = 0;
	public static final int FetchResultAndRelationJoin = 1;

	// holds Relation instances
	private   ArrayList relations = new ArrayList();
	// dict indexes of the dto's named in IDS_ADD
	private   int[] addIdsTo = null;
	private   String addIds = "";
	// can only be set if the first relation is FetchResultAndRelation
	private   int orLimit = -1;
	private   int usedLimitImp = 0;
	private   int usedSelectHandleImp = 0;
	private   boolean hasOrLimit = false;
	private   Relation firstRelation = null;
	private   String selectSessionName = "";
	private   int groupIndex = -1;
	private   String groupName = null;

	/**
	 * Expected form, for example 'SELECT_SESSION_0 = DTO_GROUP:Grp
	 * (DtoA.FetchResAndRel,DtoB.FetchResAndRelJoin-DtoA) IDS_ADD(DtoA) OR_LIMIT(5)': the group
	 * name Grp is read between the first ':' and the first '(' and then removed, leaving
	 * SELECT_SESSION_0 before '=' as the session name. Each optional clause is tested only once,
	 * so the clauses must appear in the order IDS_ADD, SELECT_HANDLE, OR_LIMIT.
	 */
	public DtoSelectSession(String cfgLine) throws Exception {
		cfgLine = cfgLine.trim();
		if ( !cfgLine.startsWith("//") && cfgLine.length() > 3) {
			String s = "";
			if (cfgLine.startsWith("SELECT_SESSION_")) {
				groupName = null;
				groupIndex = -1;
				if ( cfgLine.indexOf("DTO_GROUP:") == -1 ){
					throw new Exception("DtoSelectSession DTO_GROUP index missing : " + cfgLine);
				}
				groupName = cfgLine.substring(cfgLine.indexOf(":") + 1, cfgLine.indexOf("(") ).trim();
				cfgLine = cfgLine.replaceFirst("DTO_GROUP:" + groupName, "");
				selectSessionName = cfgLine.substring(0, cfgLine.indexOf("="));
				selectSessionName = selectSessionName.trim();
				s = cfgLine.substring(cfgLine.indexOf("=") + 1, cfgLine.length()).trim();
				groupIndex =  DtoGroupCreatorFac.getCreatorFac(groupName).getDtoGroup();
				createSelectSession(s.substring(s.indexOf("(") + 1, s.indexOf(")")).trim(), groupIndex);
				s = s.substring(s.indexOf(")") + 1, s.length()).trim();
			}
			// s is non-empty here only when the entry began with SELECT_SESSION_; otherwise s is
			// empty and no clause is read.
			if (s.startsWith("IDS_ADD")) {
				createIDsAdd(s.substring(s.indexOf("(") + 1, s.indexOf(")")).trim(), groupIndex);
				s = s.substring(s.indexOf(")") + 1, s.length()).trim();
			}
			if (s.startsWith("SELECT_HANDLE")) {
				String selectHandle = s.substring(s.indexOf("(") + 1, s.indexOf(")")).trim();
				// Any handle name other than patient, in any letter case, leaves the default of 0.
				if (selectHandle.equalsIgnoreCase("patient")) {
					usedSelectHandleImp = 1;
				}
				s = s.substring(s.indexOf(")") + 1, s.length()).trim();
			}
			if (s.startsWith("OR_LIMIT")) {
				orLimit = Integer.parseInt(s.substring(s.indexOf("(") + 1, s.indexOf(")")).trim());
				// In the example, IDS_ADD(DtoA) names one dto that equals the first relation's
				// dto, and that relation is FetchResAndRel, so OR_LIMIT(5) is accepted and sets
				// orLimit to 5.
				if (addIdsTo == null || addIdsTo.length > 1) {
					throw new Exception("fatal DtoSelectSession Error .. OR_LIMIT can only set if IDS_ADD has only one value !!! ");
				}
				Relation relation = (Relation) relations.get(0);
				if (addIdsTo[0] != relation.dtoDictIndex) {
					throw new Exception("fatal DtoSelectSession Error .. OR_LIMIT can only set if first relation dto is also IDS_ADD dto !!! ");
				}
				if (!(relation.getWhereIndex() == FetchResultAndRelation)) {
					throw new Exception("fatal DtoSelectSession Error .. OR_LIMIT can only set if first relation is FetchResultAndRelation !!! ");
				}
				s = s.substring(s.indexOf(")") + 1, s.length()).trim();
				usedLimitImp = 1;
				hasOrLimit = true;
			}
		}
	}

	/**
	 * Splits on commas; each item must contain a '.' between the dto name and the where text, and
	 * an optional '-' adds a parent, so 'DtoB.FetchResAndRelJoin-DtoA' gives dto DtoB, where
	 * FetchResAndRelJoin and parent DtoA. Relations keep their config order, and the first one is
	 * also stored as firstRelation.
	 */
	private void createSelectSession(String selectSession, int dtoGroupIndex) throws Exception {
		String[] sa = selectSession.split(",");
		String s = "";
		String dtoName = "";
		String where = "";
		String parent = "";

		for (int i = 0; i < sa.length; i++) {
			s = sa[i];
			dtoName = s.substring(0, s.indexOf(".")).trim();
			s = s.substring(s.indexOf(".") + 1);
			where = "";
			parent = "";
			if (s.indexOf("-") > -1) {
				// parent String
				parent = s.substring(s.indexOf("-") + 1).trim();
				s = s.substring(0, s.indexOf("-")).trim();
			}
			where = s.trim();
			relations.add( new Relation(dtoName, where, parent, dtoGroupIndex));
		}
		firstRelation = (Relation) relations.get(0);
	}

	/**
	 * Takes dash-separated dto names, so 'DtoA-DtoB' fills addIdsTo with two dictionary indexes in
	 * that order.
	 */
	private void createIDsAdd(String idHandle, int dtoGroupIndex) throws Exception {
		addIds = idHandle;
		String[] idDtos = addIds.split("-");
		addIdsTo = new int[idDtos.length];
		for (int i = 0; i < idDtos.length; i++) {
			addIdsTo[i] = DtoGroupCreatorFac.getCreatorFac(dtoGroupIndex)
					.getDtoCreator(idDtos[i]).getDtoHandle().getDtoDictIndex();
		}
	}

	/**
	 * One dto of a select session, with its where mode and optional parent, both resolved to
	 * dictionary indexes of the session's group when the Relation is built.
	 */
	public class Relation {
		private String dtoName;
		private String where;
		private String parent;
		private int whereIndex;
		private int dtoDictIndex;
		private int parentDtoDictIndex;
		private int dtoGroupIndex;

		public Relation(String dtoName, String where, String parent, int dtoGroupIndex ) throws Exception {
			this.dtoName = dtoName;
			this.dtoGroupIndex = dtoGroupIndex;
			this.where = where;
			this.parent = parent;
			try {
				dtoDictIndex = DtoGroupCreatorFac.getCreatorFac(dtoGroupIndex)
						.getDtoCreator(dtoName).getDtoHandle().getDtoDictIndex();
			} catch (Exception e) {
				// Any failure in the lookup is rethrown with a message naming the dto.
				throw new Exception("fatal DtoSelectSession.Relation Error.. dtoHandle for >"
								+ dtoName + "< not found 'dtoName'...");
			}
			try {
				// Parent names of 3 characters or fewer are not looked up and leave
				// parentDtoDictIndex at 0, so an empty parent means no parent.
				if (parent.length() > 3) {
					parentDtoDictIndex = DtoGroupCreatorFac.getCreatorFac(dtoGroupIndex)
							.getDtoCreator(parent).getDtoHandle().getDtoDictIndex();
				}
			} catch (Exception e) {
				throw new Exception("fatal DtoSelectSession.Relation Error .. dtoHandle for >"
								+ parent + "< not found 'parent'...");
			}
			if (where.equals("FetchResAndRel")) {
				whereIndex = FetchResultAndRelation;
			} else if (where.equals("FetchResAndRelJoin")) {
				whereIndex = FetchResultAndRelationJoin;
			} else {
				// Any where text other than the two known ones yields -1.
				whereIndex = -1;
			}
		}

		public String getDtoName() {
			return dtoName;
		}

		public String getParent() {
			return parent;
		}

		public String getWhere() {
			return where;
		}

		public int getWhereIndex() {
			return whereIndex;
		}

		public int getDtoDictIndex() {
			return dtoDictIndex;
		}

		public int getParentDtoDictIndex() {
			return parentDtoDictIndex;
		}

		public int getDtoGroupIndex() {
			return dtoGroupIndex;
		}

		public void setDtoGroupIndex(int dtoGroupIndex) {
			this.dtoGroupIndex = dtoGroupIndex;
		}
		
	}

	public ArrayList getRelations() {
		return relations;
	}

	public int[] getAddIdsTo() {
		return addIdsTo;
	}

	public String getAddIds() {
		return addIds;
	}

	public int getOrLimit() {
		return orLimit;
	}

	public boolean isHasOrLimit() {
		return hasOrLimit;
	}

	public int getUsedLimitImp() {
		return usedLimitImp;
	}

	public int getUsedSelectHandleImp() {
		return usedSelectHandleImp;
	}

	

	public Relation getFirstRelation() {
		return firstRelation;
	}

	public String getSelectSessionName() {
		return selectSessionName;
	}

	public int getGroupIndex() {
		return groupIndex;
	}

	
}
