/*
 * Builds a tree of DcmToDtoSq config entries. Entries whose DICOM parent is "root" become
 * top-level nodes. Every other entry is attached under the entry registered with the key equal to
 * its parent name, and the links are kept in both directions. Entries are registered in a map
 * under "name.parent", so a parent must be added before its children and DCMPARENT values must use
 * that same dotted form. toString walks the tree depth-first and indents each level.
 */
package com.melvitro.convert.base;

import com.melvitro.convert.dcmtodto.DcmToDtoSq;

import java.util.ArrayList;
import java.util.HashMap;

public class DcmTreeInfo {
	
	
	private ArrayList listTree=new ArrayList();
	
	private HashMap mapTreeRef = new HashMap();
	
	
	public void addDcmSq(DcmToDtoSq dcmToDtoSq) throws Exception{
		String dcmParent=dcmToDtoSq.getParentDcmSq();
		String dcmName=dcmToDtoSq.getDcmSqName();
		
		// Root entries are stored under keys such as "SeqA.root", and a child that names
		// "SeqA.root" as its parent finds them there.
		if (dcmParent.equals("root")){
			listTree.add(dcmToDtoSq);
			mapTreeRef.put(dcmName+"."+dcmParent, dcmToDtoSq); 
		}else{
			DcmToDtoSq dcmSq=getDcmTreeParentObj(dcmParent, dcmToDtoSq);
			dcmSq.getListChilds().add(dcmToDtoSq);
			// A second non-root entry with the same name and parent throws here.
			addDcmTreeObj(dcmName,dcmParent,dcmToDtoSq).getListParents().add(dcmSq);
		}
	}

	public String toString(){
		return toStringB(new StringBuffer("\n\n------------------------------ DcmTreeInfo.toString() ------------------------------\n\n"),listTree,-1).toString();
	}
	public StringBuffer toStringB(){
		return toStringB(	new StringBuffer("\n\n------------------------------ DcmTreeInfo.toStringB() ------------------------------\n\n"),listTree,-1);
	}

	private StringBuffer toStringB(StringBuffer sb,ArrayList list,int sqCnt) {
		// Depth starts at -1, so top nodes get no prefix, their children get one "-----." and
		// grandchildren get two.
		sqCnt=sqCnt+1;
		for (int i=0;i<list.size();i++){
			sb.append(getSpaces(sqCnt,"-----.")+"DcmSeq >"+ ((DcmToDtoSq)list.get(i)).getDcmSqName() +"  Dto >"+ ((DcmToDtoSq)list.get(i)).getDtoName()+"\n");
			toStringB(sb,((DcmToDtoSq)list.get(i)).getListChilds(),sqCnt);
		}
		return sb;
	}
		
	
	/**
	 * 
	 * @param parentName
	 * @return the registered DcmToDtoSq for parentName
	 * @throws Exception
	 */
	private DcmToDtoSq getDcmTreeParentObj(String parentName,DcmToDtoSq dcmToDtoSq) throws Exception{
		if (!mapTreeRef.containsKey(parentName)){
			throw new Exception("DcmTreeInfo not found can't add child to null parent..  parentName.parentParent >"+parentName);   
		}
		return (DcmToDtoSq) mapTreeRef.get(parentName);
	}

	private DcmToDtoSq addDcmTreeObj(String name,String parentName,DcmToDtoSq dcmToDtoSq) throws Exception{
		if (mapTreeRef.containsKey(name+"."+parentName)){
			throw new Exception("DcmTreeInfo already added name.parent >"+name+"."+parentName);   
		}
		mapTreeRef.put(name+"."+parentName, dcmToDtoSq);
		return dcmToDtoSq;
	}
	
	
	public ArrayList getDcmTree(){
		return listTree;
	}
	
	
	public HashMap getDcmTreeRef(){
		return mapTreeRef;
	}
	
	
	private String getSpaces(int cnt,String space){
		String spaces="";
		for (int i=0;i<cnt;i++){
			spaces=spaces+space;
		}
		return spaces;
	}
}
