/*
 * Holds the settings of one group of input fields: an id, a display name, an ordering number and
 * flags for collapsed state, collapsibility and wrapping. The single constructor sets all six
 * values together, and the accessors can read or replace each one later without any checks.
 */
package com.drariria.ui.core.input;

public class FieldSet {
	private static final long serialVersionUID = 1L;
	private String setId = null;
	private String fieldsetName = "";
	private int seq = 0;
	private boolean collapsed = false;
	private boolean collapsible = false;
	private boolean WrapFlag = true ;
    /**
     * This is the only constructor, so it overwrites every field initializer above, and defaults
     * such as WrapFlag's true never take effect.
     */
    public FieldSet(String setId,String fieldsetName,int  seq,boolean  collapsed ,boolean collapsible,boolean  WrapFlag){
    	this.setId = setId;
    	this.fieldsetName = fieldsetName;
    	this.seq = seq;
    	this.collapsed = collapsed;
    	this.collapsible = collapsible;
    	this.WrapFlag = WrapFlag;
    }
	public String getSetId() {
		return setId;
	}
	public void setSetId(String setId) {
		this.setId = setId;
	}
	public String getFieldsetName() {
		return fieldsetName;
	}
	public void setFieldsetName(String fieldsetName) {
		this.fieldsetName = fieldsetName;
	}
	public int getSeq() {
		return seq;
	}
	public void setSeq(int seq) {
		this.seq = seq;
	}
	public boolean isCollapsed() {
		return collapsed;
	}
	public void setCollapsed(boolean collapsed) {
		this.collapsed = collapsed;
	}
	public boolean isCollapsible() {
		return collapsible;
	}
	public void setCollapsible(boolean collapsible) {
		this.collapsible = collapsible;
	}
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	public boolean isWrapFlag() {
		return WrapFlag;
	}
	public void setWrapFlag(boolean wrapFlag) {
		WrapFlag = wrapFlag;
	}
	
}
