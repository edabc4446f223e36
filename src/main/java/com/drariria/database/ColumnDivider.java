/*
 * Dispatches one column of a Param to an overridable hook chosen by the column's SpecialSet and,
 * for columns without one, by its DataType. deal runs beforeDeal first, which can veto all further
 * work, then one SpecialSet hook, then afterDeal. Every hook here forwards to defaultOperation,
 * which does nothing, so the class is a template. A subclass overrides only the hooks for the
 * cases it cares about and inherits the no-op for the rest.
 */
package com.drariria.database;

import com.drariria.ui.core.utils.Param;

public class ColumnDivider {

	/**
	 * Returns true here, so by default every column is processed; an override returning false
	 * makes deal return at once, skipping afterDeal too.
	 */
	protected boolean beforeDeal(Param param, Column column) throws Exception {
		return true;
	}

	/**
	 * Exceptions from any hook propagate out of deal unchanged, and afterDeal is then not reached.
	 */
	public void deal(Param param, Column column) throws Exception {
		if (!beforeDeal(param, column)) {
			return;
		}
		// getSpecialSet is called unguarded; a null result throws NullPointerException at this
		// switch.
		switch (column.getSpecialSet()) {
		case NoSpecialSet:
			// Columns with no special setting are dispatched a second time, by DataType, in
			// SpecialSetNoSpecialSet.
			SpecialSetNoSpecialSet(param, column);
			break;
		// 字典型
		case Dict:
			SpecialSetDict(param, column);
			break;
		case AutoIncrease:
			SpecialSetAutoIncrease(param, column);
			break;

		// 经办人/接办人
		case SelectDeptID:
			// SelectDeptID and SelectUserID get separate hooks, as do the name and org cases
			// below, so subclasses can treat each one apart.
			SpecialSetSelectDeptID(param, column);
			break;
		case SelectUserID:
			SpecialSetSelectUserID(param, column);
			break;

		/* 生效失效 */
		case EffectiveTag:
			SpecialSetEffectiveTag(param, column);
			break;
		// 系统默认当前日期
		case Now:
			SpecialSetNow(param, column);
			break;

		// 地理对象
		case GeoPoint:
		// The five geographic constants share SpecialSetGeoObject, so an override there covers all
		// of them and must check the column's SpecialSet if it needs to tell them apart.
		case GeoLine:
		case GeoCurve:
		case GeoPembroke:
		case GeoSurface:
			SpecialSetGeoObject(param, column);
			break;
		/* 随机字符串 */
		case RandomString:
			SpecialSetRandomString(param, column);
			break;

		// 流程环节标示
		case WorkflowSign:
			SpecialSetWorkflowSign(param, column);
			break;

		case CreateDate:
			SpecialSetCreateDate(param, column);
			break;
		case VaryRandomString:
			SpecialSetVaryRandomString(param, column);
			break;
		case IntegrateID:
			SpecialSetIntegrateID(param, column);
			break;
		case UpdateDate:
			SpecialSetUpdateDate(param, column);
			break;
		case SelectColor:
			SpecialSetSelectColor(param, column);
			break;
		// All seven date-pattern constants share SpecialSetDateFormat; an override must read the
		// column's SpecialSet to tell them apart.
		case YYYYMM:
		case YYYYS:
		case YYYY:
		case S:
		case YYYYMMDD:
		case YYYYMMDDHHMMSS:
		case YYYYMMDDHHMM:
			SpecialSetDateFormat(param, column);
			break;
		case Longitude:
			SpecialSetLongitude(param, column);
			break;
		case Latitude:
			SpecialSetLatitude(param, column);
			break;
		case FileName:
			SpecialSetFileName(param, column);
			break;
		case FileType:
			SpecialSetFileType(param, column);
			break;
		case FileSize:
			SpecialSetFileSize(param, column);
			break;
		case FileLink:
			SpecialSetFileLink(param, column);
			break;

		// The Creator, Operator and Select cases for user, department and organization map one to
		// one to hooks of the same name.
		case CreatorUserID:
			SpecialSetCreatorUserID(param, column);
			break;

		case OperatorUserID:
			SpecialSetOperatorUserID(param, column);
			break;

		case CreatorDeptID:
			SpecialSetCreatorDeptID(param, column);
			break;
		case OperatorDeptID:
			SpecialSetOperatorDeptID(param, column);
			break;

		case CreatorUserName:
			SpecialSetCreatorUserName(param, column);
			break;
		case OperatorUserName:
			SpecialSetOperatorUserName(param, column);
			break;
		case CreatorDeptName:
			SpecialSetCreatorDeptName(param, column);
			break;
		case OperatorDeptName:
			SpecialSetOperatorDeptName(param, column);
			break;
		case SelectDeptName:
			SpecialSetSelectDeptName(param, column);
			break;
		case SelectUserName:
			SpecialSetSelectUserName(param, column);
			break;

		// 经办机构部门
		case CreatorOrgID:
			SpecialSetCreatorOrgID(param, column);
			break;
		case OperatorOrgID:
			SpecialSetOperatorOrgID(param, column);
			break;
		case CreatorOrgName:
			SpecialSetCreatorOrgName(param, column);
			break;
		case OperatorOrgName:
			SpecialSetOperatorOrgName(param, column);
			break;
		case SelectOrgID:
			SpecialSetSelectOrgID(param, column);
			break;
		case SelectOrgName:
			SpecialSetSelectOrgName(param, column);
			break;
		case RelatedUserId:
			SpecialSetRelatedUserId(param, column);
			break;
		case RelatedUserIdSequence:
			SpecialSetRelatedUserIdSequence(param, column);
			break;
		case RelatedUserName:
			SpecialSetRelatedUserName(param, column);
			break;
		case RelatedRealName:
			SpecialSetRelatedRealName(param, column);
			break;
		case RelatedPassword:
			SpecialSetRelatedPassword(param, column);
			break;
		case RelatedGroupID:
			SpecialSetRelatedGroupID(param, column);
			break;
		// Reached by any SpecialSet constant not listed above, going straight to defaultOperation
		// without a named hook.
		default:
			defaultOperation(param, column);
		}
		// Runs after whichever hook was chosen, including the default branch, but not when
		// beforeDeal returned false or a hook threw.
		afterDeal(param, column);
	}

	/**
	 * Like every SpecialSet hook in this class, this only forwards to defaultOperation, so
	 * overriding defaultOperation alone changes the behaviour of all hooks that are not
	 * overridden.
	 */
	protected void SpecialSetCreatorOrgID(Param param, Column column)
			throws Exception {
		defaultOperation(param, column);
	}

	protected void SpecialSetOperatorOrgID(Param param, Column column)
			throws Exception {
		defaultOperation(param, column);
	}

	protected void SpecialSetOperatorOrgName(Param param, Column column)
			throws Exception {
		defaultOperation(param, column);
	}

	protected void SpecialSetSelectOrgID(Param param, Column column)
			throws Exception {
		defaultOperation(param, column);
	}

	protected void SpecialSetCreatorOrgName(Param param, Column column)
			throws Exception {
		defaultOperation(param, column);
	}

	protected void SpecialSetSelectOrgName(Param param, Column column)
			throws Exception {
		defaultOperation(param, column);
	}

	protected void SpecialSetCreatorDeptName(Param param, Column column)
			throws Exception {
		defaultOperation(param, column);
	}

	protected void SpecialSetSelectDeptName(Param param, Column column)
			throws Exception {
		defaultOperation(param, column);
	}

	protected void SpecialSetOperatorDeptName(Param param, Column column)
			throws Exception {
		defaultOperation(param, column);
	}

	protected void SpecialSetOperatorUserName(Param param, Column column)
			throws Exception {
		defaultOperation(param, column);
	}

	protected void SpecialSetCreatorUserName(Param param, Column column)
			throws Exception {
		defaultOperation(param, column);
	}

	protected void SpecialSetSelectUserName(Param param, Column column)
			throws Exception {
		defaultOperation(param, column);
	}

	protected void SpecialSetIntegrateID(Param param, Column column)
			throws Exception {
		defaultOperation(param, column);
	}

	protected void SpecialSetCreateDate(Param param, Column column)
			throws Exception {
		defaultOperation(param, column);
	}

	protected void SpecialSetUpdateDate(Param param, Column column)
			throws Exception {
		defaultOperation(param, column);
	}

	protected void SpecialSetOperatorDeptID(Param param, Column column)
			throws Exception {
		defaultOperation(param, column);
	}

	protected void SpecialSetWorkflowSign(Param param, Column column)
			throws Exception {
		defaultOperation(param, column);
	}

	/**
	 * Second-level dispatch for columns with no special setting: the column's DataType picks one
	 * of the Type hooks, and an unlisted type falls to defaultOperation.
	 */
	protected void SpecialSetNoSpecialSet(Param param, Column column)
			throws Exception {
		switch (column.getDataType()) {
		case VARCHAR:
			TypeVARCHAR(param, column);
			break;
		case INT:
			TypeINT(param, column);
			break;
		case FLOAT:
			TypeFLOAT(param, column);
			break;
		case DATE:
			TypeDATE(param, column);
			break;
		case CLOB:
			TypeCLOB(param, column);
			break;
		case BLOB:
			TypeBLOB(param, column);
			break;
		case UNSUPPORT:
			TypeUNSUPPORT(param, column);
			break;
		// Only reached by a DataType constant not listed above.
		default:
			defaultOperation(param, column);
		}
	}

	/**
	 * Type hooks are reached only through SpecialSetNoSpecialSet, so a subclass that overrides
	 * that method without calling super never reaches them.
	 */
	protected void TypeUNSUPPORT(Param param, Column column) throws Exception {
		defaultOperation(param, column);
	}

	protected void TypeVARCHAR(Param param, Column column) throws Exception {
		defaultOperation(param, column);
	}

	protected void TypeINT(Param param, Column column) throws Exception {
		defaultOperation(param, column);
	}

	protected void TypeFLOAT(Param param, Column column) throws Exception {
		defaultOperation(param, column);
	}

	protected void TypeDATE(Param param, Column column) throws Exception {
		defaultOperation(param, column);
	}

	protected void TypeCLOB(Param param, Column column) throws Exception {
		defaultOperation(param, column);
	}

	/**
	 * BLOB and CLOB each have their own hook, so binary and large-text columns can be handled
	 * apart from VARCHAR.
	 */
	protected void TypeBLOB(Param param, Column column) throws Exception {
		defaultOperation(param, column);
	}

	/**
	 * AutoIncrease columns reach this hook; unless a subclass overrides it, nothing happens for
	 * such a column beyond afterDeal.
	 */
	protected void SpecialSetAutoIncrease(Param param, Column column)
			throws Exception {
		defaultOperation(param, column);
	}

	protected void SpecialSetFileType(Param param, Column column)
			throws Exception {
		defaultOperation(param, column);
	}

	protected void SpecialSetLongitude(Param param, Column column)
			throws Exception {
		defaultOperation(param, column);
	}

	protected void SpecialSetLatitude(Param param, Column column)
			throws Exception {
		defaultOperation(param, column);
	}

	protected void SpecialSetFileSize(Param param, Column column)
			throws Exception {
		defaultOperation(param, column);
	}


	protected void SpecialSetFileName(Param param, Column column)
			throws Exception {
		defaultOperation(param, column);
	}

	protected void SpecialSetGeoObject(Param param, Column column)
			throws Exception {
		defaultOperation(param, column);
	}

	protected void SpecialSetDateFormat(Param param, Column column)
			throws Exception {
		defaultOperation(param, column);
	}

	protected void SpecialSetRandomString(Param param, Column column)
			throws Exception {
		defaultOperation(param, column);
	}

	protected void SpecialSetVaryRandomString(Param param, Column column)
			throws Exception {
		defaultOperation(param, column);
	}

	protected void SpecialSetEffectiveTag(Param param, Column column)
			throws Exception {
		defaultOperation(param, column);
	}

	protected void SpecialSetCreatorDeptID(Param param, Column column)
			throws Exception {
		defaultOperation(param, column);
	}

	protected void SpecialSetSelectDeptID(Param param, Column column)
			throws Exception {
		defaultOperation(param, column);
	}

	protected void SpecialSetOperatorUserID(Param param, Column column)
			throws Exception {
		defaultOperation(param, column);
	}

	/**
	 * Now columns reach this hook, which is distinct from CreateDate and UpdateDate; those have
	 * hooks of their own.
	 */
	protected void SpecialSetNow(Param param, Column column) throws Exception {
		defaultOperation(param, column);
	}

	protected void SpecialSetDict(Param param, Column column) throws Exception {
		defaultOperation(param, column);
	}

	protected void SpecialSetSelectColor(Param param, Column column)
			throws Exception {
		defaultOperation(param, column);
	}

	protected void SpecialSetSelectUserID(Param param, Column column)
			throws Exception {
		defaultOperation(param, column);
	}

	protected void SpecialSetCreatorUserID(Param param, Column column)
			throws Exception {
		defaultOperation(param, column);
	}

	/**
	 * Reached for RelatedPassword columns; like the other Related hooks, it has no behaviour of
	 * its own here.
	 */
	protected void SpecialSetRelatedPassword(Param param, Column column)
			throws Exception {
		defaultOperation(param, column);
	}

	protected void SpecialSetRelatedUserIdSequence(Param param, Column column)
			throws Exception {
		defaultOperation(param, column);
	}

	protected void SpecialSetRelatedUserName(Param param, Column column)
			throws Exception {
		defaultOperation(param, column);
	}

	protected void SpecialSetRelatedRealName(Param param, Column column)
			throws Exception {
		defaultOperation(param, column);
	}

	protected void SpecialSetRelatedUserId(Param param, Column column)
			throws Exception {
		defaultOperation(param, column);
	}

	protected void SpecialSetRelatedGroupID(Param param, Column column)
			throws Exception {
		defaultOperation(param, column);
	}

	/**
	 * FileLink, like FileName, FileType and FileSize, has a distinct hook even though all four
	 * behave alike here.
	 */
	protected void SpecialSetFileLink(Param param, Column column)
			throws Exception {
		defaultOperation(param, column);
	}

	/**
	 * Runs once per deal call, after the chosen hook; it is empty here, so overriding it adds a
	 * step common to every column that passed beforeDeal.
	 */
	protected void afterDeal(Param param, Column column) throws Exception {
	}

	/**
	 * Shared fallback for every hook left unoverridden and for unlisted enum constants; it does
	 * nothing, so a bare ColumnDivider leaves the Param and Column untouched.
	 */
	protected void defaultOperation(Param param, Column column)
			throws Exception {
	};

}
