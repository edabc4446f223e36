/*
 * Collects the search-control types a column can offer by appending CtrlType values to a list the
 * caller supplies. allocate stores that list and then hands the column to the inherited deal
 * method. Each overridden hook appends one or more options to the shared list. Several hooks also
 * call defaultOperation, so plain text entry stays available alongside their specialised controls.
 */
package com.drariria.ui.core.utils;

import com.drariria.database.Column;
import com.drariria.database.ColumnDivider;

import java.util.ArrayList;

public class SearchCtrlTypeDivider extends ColumnDivider{
	/**
	 * Shared by every hook and stays null until allocate runs, so a hook reached first would throw
	 * NullPointerException. The list is never cleared here, so results pile up on whatever the
	 * caller's list already holds.
	 */
	protected ArrayList<CtrlType> list = null;
	
	/**
	 * The list must be assigned before deal, because the hooks write into it. Passing the same
	 * list twice, for two columns, leaves both columns' options in it in call order.
	 */
	public void allocate(Param param,Column c,ArrayList<CtrlType> typeList)throws Exception{
		list = typeList;
		deal(param,c);
	}

	@Override
	protected void SpecialSetAutoIncrease(Param param, Column c)
			throws Exception {
		list.add(CtrlType.NumberField);
	}

	@Override
	protected void SpecialSetRelatedUserIdSequence(Param param, Column c)
			throws Exception {
		list.add(CtrlType.NumberField);
	}
	
	@Override
	protected void SpecialSetDateFormat(Param param, Column c)throws Exception {
		// Calendar is added before DateField here, the reverse of the other date hooks. Callers
		// that depend on entry order see a different first option for this case.
		list.add(CtrlType.Calendar);
		list.add(CtrlType.DateField);
		defaultOperation(param, c);
		
	}

	@Override
	protected void SpecialSetDict(Param param, Column c) throws Exception {
		// A dictionary column gets four alternative choice controls, appended in this fixed order.
		list.add(CtrlType.Select);
		list.add(CtrlType.RadioGroup);
		list.add(CtrlType.CheckboxGroup);
		list.add(CtrlType.ComboBox);
	}

	@Override
	protected void SpecialSetIntegrateID(Param param, Column c) throws Exception {
		list.add(CtrlType.Select);
	}
	
	@Override
	protected void SpecialSetSelectColor(Param param, Column c) throws Exception {
		list.add(CtrlType.SelectColor);
	}
	
	@Override
	protected void defaultOperation(Param param, Column c){
		list.add(CtrlType.TextField);
	}

	@Override
	protected void SpecialSetEffectiveTag(Param param, Column c)throws Exception {
		list.add(CtrlType.Checkbox);
	}
	
	@Override
	protected void SpecialSetGeoObject(Param param, Column c) throws Exception {
		list.add(CtrlType.TextArea);
	}

	@Override
	protected void SpecialSetNow(Param param, Column c) throws Exception {
		list.add(CtrlType.DateField);
	}
	
	@Override
	protected void SpecialSetSelectDeptID(Param param, Column c)throws Exception {
		list.add(CtrlType.SelectDept);
	}

	@Override
	protected void SpecialSetSelectOrgID(Param param, Column c) throws Exception {
		list.add(CtrlType.SelectOrg);
	}
	
	@Override
	protected void SpecialSetSelectOrgName(Param param, Column column)throws Exception {
		list.add(CtrlType.SelectOrg);
	}

	@Override
	protected void SpecialSetSelectUserID(Param param, Column c)throws Exception {
		list.add(CtrlType.SelectUser);
	}
	
	@Override
	protected void SpecialSetSelectDeptName(Param param, Column column)throws Exception {
		list.add(CtrlType.SelectDept);
	}

	@Override
	protected void SpecialSetSelectUserName(Param param, Column column)throws Exception {
		list.add(CtrlType.SelectUser);
	}

	@Override
	protected void SpecialSetCreateDate(Param param, Column c) throws Exception {
		list.add(CtrlType.DateField);
		list.add(CtrlType.Calendar);
		defaultOperation(param, c);
	}

	@Override
	protected void SpecialSetUpdateDate(Param param, Column c) throws Exception {
		list.add(CtrlType.DateField);
		list.add(CtrlType.Calendar);
		defaultOperation(param, c);		
	}

	@Override
	protected void TypeBLOB(Param param, Column c) throws Exception {
		// BLOB columns get no specialised control, only the TextField fallback.
		defaultOperation(param, c);
	}

	@Override
	protected void SpecialSetFileLink(Param param, Column c) throws Exception {
		defaultOperation(param, c);
	}
	
	@Override
	protected void TypeCLOB(Param param, Column c) throws Exception {
		defaultOperation(param, c);
	}

	@Override
	protected void TypeDATE(Param param, Column c) throws Exception {
		// Yields DateField, Calendar, then TextField from defaultOperation. For a fresh empty list
		// the result is [DateField, Calendar, TextField].
		list.add(CtrlType.DateField);
		list.add(CtrlType.Calendar);
		defaultOperation(param, c);		
	}

	@Override
	protected void TypeFLOAT(Param param, Column c) throws Exception {
		list.add(CtrlType.NumberField);
	}

	@Override
	protected void TypeINT(Param param, Column c) throws Exception {
		list.add(CtrlType.NumberField);
	}

	@Override
	protected void TypeVARCHAR(Param param, Column c) throws Exception {
		// Both single-line and multi-line text entry are offered for character columns.
		list.add(CtrlType.TextField);
		list.add(CtrlType.TextArea);
	}

	@Override
	public void SpecialSetCreatorDeptID(Param param, Column c) throws Exception {
		list.add(CtrlType.SelectDept);
	}

	@Override
	public void SpecialSetCreatorUserID(Param param, Column c) throws Exception {
		list.add(CtrlType.SelectUser);
	}
	
	@Override
	protected void SpecialSetCreatorDeptName(Param param, Column column)throws Exception {
		list.add(CtrlType.TextField);
	}
	
	@Override
	protected void SpecialSetCreatorUserName(Param param, Column column)throws Exception {
		list.add(CtrlType.TextField);
	}

	@Override
	protected void SpecialSetOperatorUserID(Param param, Column c)throws Exception {
		list.add(CtrlType.SelectUser);
	}

	@Override
	public void SpecialSetOperatorDeptID(Param param, Column c)throws Exception {
		list.add(CtrlType.SelectDept);
	}
	
	@Override
	protected void SpecialSetRelatedPassword(Param param, Column column)throws Exception {
		list.add(CtrlType.TextField);
	}

	@Override
	protected void SpecialSetOperatorUserName(Param param, Column column)throws Exception {
		list.add(CtrlType.TextField);
	}

	@Override
	protected void SpecialSetOperatorDeptName(Param param, Column column)throws Exception {
		list.add(CtrlType.TextField);
	}

}
