/*
 * Parses one configuration line into a list of Merge entries, each linking a child session, DTO
 * and key to a parent session, DTO and key. The constructor strips the optional DTO_GROUP part,
 * keeps only the text in parentheses after '=', splits it on commas and builds one Merge per
 * entry. Merge looks up its dictionary and field indexes through DtoGroupCreatorFac while being
 * built, so the lookups happen during parsing. A line that is a comment, is too short or doesn't
 * start with MERGE_SESSION_ leaves the list empty.
 */
package com.melvitro.data.db.base;

import com.melvitro.dto.base.creator.DtoGroupCreatorFac;

import java.util.ArrayList;

public class MergeSession
{

	/**
	 * One child-to-parent merge link; every index starts at -1 and is set in the constructor, and
	 * only dtoGroupIndex can be changed later through its setter.
	 */
	public class Merge
	{
	    private int mergePkIndex=-1;
		private int mergeDtoIndex=-1; 
		
		private int mergeParentPkIndex=-1;
		private int mergeParentDtoIndex=-1; 
		/**
		 * Holds one DTO dictionary index per '>' segment of the parent name, in order; for "a>b"
		 * it gets a's index, then b's.
		 */
		private int parentFindIndexes[]=null;
		
		private int dtoGroupIndex=-1;
		


		private String selectSession,selectSessionParent,dtoName,mergePk,dtoParentName,mergeParentPk;
        
        public Merge(String selectSession,String dtoName, String mergePk,
                String selectSessionParent,String dtoParentName, String mergeParentPk,int dtoGroup) throws Exception {
            super();
            this.dtoGroupIndex=dtoGroup;
            this.selectSession = selectSession;
            this.selectSessionParent=selectSessionParent;
            this.dtoName = dtoName;
            this.mergePk = mergePk;
            this.dtoParentName=dtoParentName;
            this.mergeParentPk=mergeParentPk;  
            
            // parent find indexes; the parent name ends up as the last entry of the '>' chain
            String findDto[]=dtoParentName.split(">");
            parentFindIndexes=new int[findDto.length];
            
            for( int i=0 ; i<findDto.length ; i++)
            {
                this.dtoParentName=findDto[i];
                parentFindIndexes[i]=DtoGroupCreatorFac.getCreatorFac(dtoGroup).getDtoCreator(this.dtoParentName).getDtoHandle().getDtoDictIndex();
            }
            
            
            // The two parent lookups below use this.dtoParentName, which now holds only the last
            // segment, so for a chain "a>b" the parent key index and the parent dictionary index
            // both come from b.
            mergePkIndex=DtoGroupCreatorFac.getCreatorFac(dtoGroup).getDtoCreator(dtoName).getDtoHandle().getFieldDefIndex(mergePk);
            mergeParentPkIndex=DtoGroupCreatorFac.getCreatorFac(dtoGroup).getDtoCreator(this.dtoParentName).getDtoHandle().getFieldDefIndex(mergeParentPk);
            
            mergeDtoIndex=DtoGroupCreatorFac.getCreatorFac(dtoGroup).getDtoCreator(dtoName).getDtoHandle().getDtoDictIndex();
            mergeParentDtoIndex=DtoGroupCreatorFac.getCreatorFac(dtoGroup).getDtoCreator(this.dtoParentName).getDtoHandle().getDtoDictIndex();
        } 
        
        public String getDtoName() {
            return dtoName;
        }
        public String getDtoParentName() {
            return dtoParentName;
        }

        
        public int getMergeDtoIndex() {
            return mergeDtoIndex;
        }
        public int getMergeParentDtoIndex() {
            return mergeParentDtoIndex;
        }
        public String getMergeParentPk() {
            return mergeParentPk;
        }
        
        public int getMergeParentPkIndex() {
            return mergeParentPkIndex;
        }
        public String getMergePk() {
            return mergePk;
        }
        public int getMergePkIndex() {
            return mergePkIndex;
        }

        public String getSelectSession() {
            return selectSession;
        }
        public String getSelectSessionParent() {
            return selectSessionParent;
        }

		public int[] getParentFindIndexes() {
			return parentFindIndexes;
		}

		public int getDtoGroupIndex() {
			return dtoGroupIndex;
		}

		public void setDtoGroupIndex(int dtoGroupIndex) {
			this.dtoGroupIndex = dtoGroupIndex;
		}
        
        
	}
	
	private ArrayList list=new ArrayList();
	
	
	public MergeSession(String s) throws Exception
	{
		s=s.trim();
		if(s.startsWith("//")==true || s.length()<=3)
			return;
		
		s=s.trim();
		
		if(s.startsWith("MERGE_SESSION_")==false)
			return;
		
		String dtoGroupName=null;
		
		// The group name is the text between the first ':' and the first '(', so DTO_GROUP must
		// hold the first colon of the line and come before the parenthesis.
		if( s.indexOf("DTO_GROUP:")!=-1)
		{
			dtoGroupName=s.substring(s.indexOf(":")+1,s.indexOf("(")).trim();
		}
		
		s=s.replaceFirst("DTO_GROUP:"+dtoGroupName,"");
	
		// dtoGroup stays -1 when no DTO_GROUP is given, and that -1 is passed on to every Merge.
		int dtoGroup=-1;
		
		if(dtoGroupName!=null)
			dtoGroup=DtoGroupCreatorFac.getCreatorFac(dtoGroupName).getDtoGroup();
		
	
		// Make s  to e.g.
		// (studies.StudyID:session_detail-seassions.SessionID:session_header)
		s=s.substring(s.indexOf("=")+1,s.length()).trim();
		
		// Make s  to e.g.
		//studies.StudyID:session_detail-seassions.SessionID:session_header
		s=s.substring(s.indexOf("(")+1,s.indexOf(")")).trim();
		// Each entry is read as session.dto:pk-parentSession.parentDto:parentPk; the example above
		// gives selectSession "studies", dtoName "StudyID", mergePk "session_detail",
		// selectSessionParent "seassions", dtoParentName "SessionID" and mergeParentPk
		// "session_header". An entry missing a '.', ':' or '-' makes indexOf return -1, and
		// substring then throws.
		String[] arrayS=s.split(",");
		
		for( int i=0 ; i<arrayS.length ; i++)
		{
			s=arrayS[i];
			String selectSession=s.substring(0,s.indexOf(".")).trim();
			s=s.substring(s.indexOf(".")+1,s.length()).trim();

			String dtoName=s.substring(0,s.indexOf(":")).trim();
			s=s.substring(s.indexOf(":")+1,s.length()).trim();
			
			String mergePk=s.substring(0,s.indexOf("-")).trim();
			s=s.substring(s.indexOf("-")+1,s.length()).trim();
			
			String selectSessionParent=s.substring(0,s.indexOf(".")).trim();
			s=s.substring(s.indexOf(".")+1,s.length()).trim();
			
			String dtoParentName=s.substring(0,s.indexOf(":")).trim();
			s=s.substring(s.indexOf(":")+1,s.length()).trim();
			
			String mergeParentPk=s.substring(0,s.length()).trim();	
			Merge m=new Merge(selectSession, dtoName,mergePk,selectSessionParent,dtoParentName,mergeParentPk,dtoGroup);
			list.add(m);
			
		}
		
	}

	/**
	 * Returns the list itself, which is empty when the line was skipped.
	 */
	public ArrayList getList() {
		return this.list;
	}

}
