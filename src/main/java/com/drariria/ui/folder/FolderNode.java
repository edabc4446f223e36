/*
 * A folder in an in-memory tree whose children form a singly linked list: each node holds its
 * first child, and siblings chain through next in ascending sequence. hang sets the parent pointer
 * and hands the node to addChild, which keeps that order on insertion, while orderChilds re-sorts
 * the chain after sequences change. getChilds walks the chain from firstChild through the
 * OneWayChain next() link. destroy detaches a whole subtree, and its cache overload also removes
 * each id from a map keyed by id.
 */
package com.drariria.ui.folder;

import com.drariria.util.OneWayChain;
import com.drariria.util.OneWayIterator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public class FolderNode implements OneWayChain,Serializable{
	
	private static final long serialVersionUID = 1L;
	/**
	 * Link to the next sibling under the same parent; null marks the end of the parent's child
	 * chain.
	 */
	protected FolderNode next=null;
	protected FolderNode parent;
	protected FolderNode firstChild=null;//链表首指针
	protected String id;
	protected String title;
	protected int sequence;
	protected String startIcon;
	protected String endIcon;
	protected String note;
	/**
	 * Programs placed directly in this folder, one row each; a null or empty array together with
	 * no children makes isLeaf true.
	 */
	protected String[][] programArray;//0:id,1:logic_name,2:prg_type
	
	public FolderNode(String id,String title,int sequence,String startIcon,String endIcon, String note, String[][] programArray) {
		this.id=id;
		this.title=title;
		this.sequence=sequence;
		this.startIcon=startIcon;
		this.endIcon=endIcon;
		this.note=note;
		this.programArray=programArray;
	}

	@Override
	public FolderNode next() {
		return next;
	}

	public Iterable<FolderNode> getChilds() {
		return new OneWayIterator<FolderNode>(firstChild);
	}

	/**
	 * The parent must be non-null, since addChild is called on it right after the pointer is set.
	 */
	public void hang(FolderNode parent) {
		this.parent=parent;
		parent.addChild(this);
	}
	/**
	 * 本方法必须序号从小到大插入
	 * @param child
	 */
	public void addChild(FolderNode child){
		// Order is kept only against sequences as they are at insert time; a later setSequence
		// does not move the node, so orderChilds is needed then.
		if(firstChild==null){
			//先进入第一个则进拿此作为第一个子节点
			firstChild=child;
		} else if(child.getSequence()<firstChild.getSequence()){
			//比第一个插入该兄弟更靠前
			child.next=firstChild;
			firstChild=child;
		} else{
			//后进入的
			FolderNode old=firstChild;
			// Walks to the last sibling whose sequence is not greater than the child's, so equal
			// sequences keep arrival order: with siblings 1,3,3 a new 3 goes after both 3s, and a
			// new 2 lands between 1 and the first 3.
			int sq=child.getSequence();
			while(old.next!=null && old.next.getSequence()<=sq){
				old=old.next;
			}
			child.next=old.next;
			old.next=child;
		}
	}
	
	/**
	 * Matches by identity, not by id, and an absent child leaves the chain unchanged; the parent
	 * pointer is not cleared here, which ProgramFolder.removeNode leaves to destroy.
	 */
	public void removeChild(FolderNode child) {
    	if(firstChild==null){
    		return;
    	}
    	if(firstChild==child){
    		firstChild=firstChild.next();
        	return;
    	}
    	//src不是firstChild
    	FolderNode old=firstChild;
    	while(true){
    		FolderNode cur=old.next;
    		if(cur==null){
    			return;
    		}
    		if(cur==child){
    			old.next=cur.next;
    			// Cuts the removed node's sibling link so it no longer reaches the rest of the
    			// chain.
    			cur.next=null;
            	return;
    		}
    		old=old.next();
    	}
	}

	/**
	  递归从 HashMap:cache中清除该节点
	 * @param cache
	 */
	public void destroy(HashMap<String,FolderNode> cache){
		// Removes this id first and then each descendant's, so the whole subtree leaves the map.
		cache.remove(String.valueOf(id));
		if(hasChild()){
			for(FolderNode d:getChilds()){
				d.destroy(cache);
			}
			firstChild=null;
		}
		next=null;
		parent=null;
	}
	/**
	递归释放本节点.用于部分递归中
	 */
	public void destroy(){
		// Same teardown as the cache overload, but any id map is left untouched.
		if(hasChild()){
			for(FolderNode d:getChilds()){
				d.destroy();
			}
			firstChild=null;
		}
		next=null;
		parent=null;
	}

	public boolean hasChild(){
		if(firstChild!=null){
			return true;
		}
		return false;
	}

	/**
	 * 是否为叶子节点:没有子目录也没有程序
	 * @return
	 */
	public boolean isLeaf(){
		if(firstChild==null && (programArray==null || programArray.length==0)){
			return true;
		}
		return false;
	}

	/**
	 * Copies the chain into an array, sorts it by sequence and relinks it; Arrays.sort on objects
	 * is stable, so equal sequences keep their current relative order, and zero or one child needs
	 * no work.
	 */
	public synchronized void orderChilds() {
		if(firstChild==null || firstChild.next==null){
			return;
		}
		FolderNode cur=firstChild;
		ArrayList<FolderNode> list=new ArrayList<FolderNode>();
		while(cur!=null){
			list.add(cur);
			cur=cur.next;
		}
		FolderNode[] folders=list.toArray(new FolderNode[list.size()]);
		Arrays.sort(folders, new Comparator<FolderNode>(){

			@Override
			public int compare(FolderNode o1, FolderNode o2) {
				return o1.sequence-o2.sequence;
			}});
		firstChild=folders[0];
		int last=folders.length-1;
		for(int i=0;i<last;i++){
			folders[i].next=folders[i+1];
		}
		// Ends the chain at the new last node, which may have pointed at another sibling before
		// the sort.
		folders[last].next=null;
	}

	public FolderNode first() {
		return firstChild;
	}

	public FolderNode getParent() {
		return parent;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setStartIcon(String startIcon) {
		this.startIcon = startIcon;
	}

	public String getStartIcon() {
		return startIcon;
	}

	public void setEndIcon(String endIcon) {
		this.endIcon = endIcon;
	}

	public String getEndIcon() {
		return endIcon;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getNote() {
		return note;
	}

	public void setProgramArray(String[][] programArray) {
		this.programArray = programArray;
	}

	public String[][] getProgramArray() {
		return programArray;
	}
}
