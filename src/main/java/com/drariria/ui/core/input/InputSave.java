/*
 * Saves form input for one table: request parameters are gathered into the result map column by
 * column, then the inherited execute writes them as an insert (save) or update (update). Each
 * column goes through the inherited deal, and the hooks overridden here choose per control type
 * whether the submitted value or the base behaviour fills result. On insert, primary keys are
 * handled first, and related user columns can register a user with CertManager. The new row's key
 * is then written back into param. Insert SQL and its value order are cached on the input and
 * reused while the keys match.
 */
package com.drariria.ui.core.input;

import com.drariria.Err;
import com.drariria.database.Column;
import com.drariria.database.DataType;
import com.drariria.database.MetaColumn;
import com.drariria.database.MetaFactory;
import com.drariria.database.SpecialSet;
import com.drariria.ui.core.utils.CtrlType;
import com.drariria.ui.core.utils.NavgatorHandler;
import com.drariria.ui.core.utils.Param;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.workbench.usertype.UserType;
import com.drariria.workbench.usertype.UserTypeFactory;
import com.torletor.api.core.model.CertManager;
import com.torletor.api.core.model.User;
import com.evdedex.EFile;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

public class InputSave extends AbstractSave {

	protected AbstractInput input = null;

	public InputSave(AbstractInput inp, Param param) {
		super(param);
		this.input = inp;
		// init runs in the constructor, so columns, tableId and any saveJson values are in place
		// before save or update.
		this.init(param);
	}

	@Override
	public void init(Param param) {
		this.columns = input.getColumns(this);
		this.tableId = input.getTableId();
		// With saveJson set, each key of jsonValue is copied into param as a string so later steps
		// read it like a form field; a JSONException stops the copy and keeps keys already copied.
		if (param.have("saveJson")
				&& param.getBoolean("saveJson")) {
			JSONObject json = (JSONObject) param.get("jsonValue");
			Iterator<?> it = json.keys();
			String k = null;
			try {
				while (it.hasNext()) {
					k = it.next().toString();
					param.put(k, json.get(k).toString());
				}
			} catch (JSONException e) {

			}
		}
	}

	@Override
	protected boolean isColumnSubmit(Param param, Column c) {
		Object value = param.get(c.getPname());
		if (value == null) {
			// On update, a BLOB with no value and no "_SSID" parameter is cleared: haveLarge is
			// set and the file name, type and size columns are nulled in both result and param.
			if (!isInsert && c.getDataType() == DataType.BLOB
					&& param.getStr(c.getPname() + "_SSID").length() == 0) {
				this.haveLarge = true;
				this.result.put(c.getPname(), null);
				for (Column cc : columns) {
					if (cc.getSpecialSet() == SpecialSet.FileName
							|| cc.getSpecialSet() == SpecialSet.FileType
							|| cc.getSpecialSet() == SpecialSet.FileSize) {
						result.put(cc.getPname(), null);
						param.put(cc.getPname(), null);
					}
				}
				return false;
			}
			return false;
		}
		if (value.toString().length() == 0) {
			result.put(c.getPname(), null);
			return false;
		}
		result.put(c.getPname(), value);
		return true;
	}

	@Override
	public void save(Param param) throws Err {
		isInsert = true;
		boolean haveUser = false;


		// Primary keys are dealt in a first pass so their values are in result before any other
		// column is processed; the second pass skips them.
		for (InputColumn ic : this.input.getColumns(this)) {
			if (ic.isPrimaryKey()) {
				try {
					deal(param, ic);
				} catch (Exception e) {
					e.printStackTrace();
					throw Err.parse(e);
				}
			}
		}

		for (InputColumn ic : this.input.getColumns(this)) {
			try {
				// Any related user column marks the row as carrying a user identity;
				// RelatedUserIdSequence supplies a user id below but does not set haveUser by
				// itself.
				if (ic.getSpecialSet() == SpecialSet.RelatedUserId
						|| ic.getSpecialSet() == SpecialSet.RelatedPassword
						|| ic.getSpecialSet() == SpecialSet.RelatedUserName
						|| ic.getSpecialSet() == SpecialSet.RelatedRealName
						|| ic.getSpecialSet() == SpecialSet.RelatedGroupID) {
					haveUser = true;
				}
				if (ic.isPrimaryKey()) {
					continue;
				}
				deal(param, ic);
			} catch (Exception e) {
				throw Err.parse(e);
			}
		}

		//增加有用户身份信息
		if (haveUser) {
			String userId = "";
			String deptId = "";
			String realName = "";
			String userName = "";
			String pwd = "";
			String tableId = "";
			for (Column c : this.columns) {
				if (c.getSpecialSet() == SpecialSet.RelatedUserId || c.getSpecialSet() == SpecialSet.RelatedUserIdSequence) {
					userId = (String) result.get(c.getPname());
				} else if (c.getSpecialSet() == SpecialSet.RelatedPassword) {
					pwd = (String) result.get(c.getPname());
				} else if (c.getSpecialSet() == SpecialSet.RelatedUserName) {
					userName = (String) result.get(c.getPname());
				} else if (c.getSpecialSet() == SpecialSet.RelatedRealName) {
					realName = (String) result.get(c.getPname());
				} else if (c.getSpecialSet() == SpecialSet.RelatedGroupID) {
					deptId = (String) result.get(c.getPname());
				}
				// This local tableId shadows the field and ends as the object id of the last
				// column; the field is used again after the block.
				tableId = c.getObjectId();
			}
			// Password, user id, user name and real name must be non-empty, while the department
			// may stay empty.
			if (pwd.equals("")) {
				throw new Err(
						Err.DEFINED_ERROR,
						"设置表存储用户认证信息，但为设定关联用户密码字段！");
			}
			if (userId.equals("")) {
				throw new Err(
						Err.DEFINED_ERROR,
						"设置表存储用户认证信息，但为设定关联用户ID字段！");
			}
			
			if (userName.equals("")) {
				throw new Err(
						Err.DEFINED_ERROR,
						"设置表存储用户认证信息，但为设定关联用户名字段！");
			}
			
			if (realName.equals("")) {
				throw new Err(
						Err.DEFINED_ERROR,
						"设置表存储用户认证信息，但为设定关联用户真实姓名字段！");
			}

			UserTypeFactory userTypeFactory = UserTypeFactory.getInstance();
			// The user is loaded only when a user type is bound to this table; otherwise the
			// checks above still run but nothing is registered.
			if(userTypeFactory.getUserTypeByTable(tableId) != null){
				UserType relateUserType = userTypeFactory.getUserTypeByTable(tableId);
				User newUser = new User(userId, deptId, "", "", "0", pwd, realName, "true", "", userName,"", "y", "true", "", "", "", "", "", relateUserType);
				CertManager.getInstance().loadRelatedUser(newUser);
			}
			
		}

		this.execute(param);
		// Built after execute from result: exportInfo is the table id followed by the key names,
		// e.g. "T,ID,CODE", and newDataId is the key values, each prefixed by dataIdSeprator, with
		// the first two characters cut off.
		StringBuilder sb = new StringBuilder();
		StringBuilder info = new StringBuilder(tableId);
		for (MetaColumn c : MetaFactory.getObject(tableId).getPrimaryKeys()) {
			info.append(",").append(c.getPname());
			sb.append(NavgatorHandler.dataIdSeprator).append(
					result.get(c.getPname()));
		}
		if (sb.length() > 0) {
			param.set("newDataId", sb.substring(2));
			param.set("exportInfo", info.toString());
		}
	}

	@Override
	public void SpecialSetNow(Param param, Column ic) {
		InputColumn icc = (InputColumn)ic;
		// Hidden fields and non-date controls get the base behaviour; a visible DateField keeps
		// what the user submitted, and an empty one is stored as null.
		if (icc.isHideFlag() || icc.getCtrlType() != CtrlType.DateField) {
			super.SpecialSetNow(param, icc);
		} else {
			isColumnSubmit(param, icc);
		}
	}

	@Override
	public void TypeGEOMETRY(Param param, String SRID, Column ic) throws Err {
		// 上传的文件内容读出后作为该字段的值，没有文件时置为空字符
		if (((InputColumn) ic).getCtrlType() == CtrlType.FileUpload) {
			EFile files = param.getEFile(ic.getPname());
			if (files != null) {
				String fileName = files.getAttribute("file-name");
				fileName = fileName.substring(
						fileName.lastIndexOf("\\") + 1, fileName.length());
					String value = null;
					try {
						InputStream in = files.getInputStream();
						value = readString(new InputStreamReader(in));
					} catch (Exception e) {
						value = "";
					}
					
					// Commas in the file text become spaces, so "1,2" is stored as "1 2"; a failed
					// read stores an empty string.
					value = value.replaceAll(",", " ");
					param.put(ic.getPname(), value);
			}else {
				param.put(ic.getPname(), "");
			}
		}
		super.TypeGEOMETRY(param, SRID, ic);
	}

	@Override
	public void update(Param param) throws Err {
		// Updates deal every column, primary keys included, in a single pass.
		isInsert = false;

		for (InputColumn ic : this.input.getColumns(this)) {
			try {
				deal(param, ic);
			} catch (Exception e) {
				throw Err.parse(e);
			}
		}

		this.execute(param);
	}

	@Override
	protected Object[] getValueArray(Param param) {
		Object[] arr;
		this.sql = this.input.getInsertDataSql();
		// A cached insert SQL is reused only when its stored key order matches result's keys.
		// Otherwise a new SQL is built and cached.
		if (isInsert && this.sql != null) {
			// With a cached order [A, B], result keys {A, B} give n = 2 and the SQL is reused; {A,
			// B, C} gives 2 against 3, and a missing key sets n to -1, both forcing a rebuild.
			int n = 0;
			for (String key : this.input.getInsertDataSequence(this)) {
				if (!this.result.keySet().contains(key)) {
					n = -1;
					break;
				}
				n++;
			}
			if (n != this.result.size()) {
				this.sql = null;
			}
		}
		if (isInsert && this.sql != null) {
			arr = new Object[this.result.size()];
			int i = 0;
			for (String key : this.input.getInsertDataSequence(this)) {
				// Values are laid out in the key order recorded together with this cached SQL.
				arr[i++] = this.result.get(key);
			}
			return arr;
		} else {
			arr = super.getValueArray(param);
			if (isInsert) {
				// The recorded order is result's own key iteration order at the time the base
				// class built this.sql.
				String[] seq = new String[this.result.size()];
				int i = 0;
				for (String key : this.result.keySet()) {
					seq[i++] = key;
				}
				this.input.setInsertDataSql(this, this.sql, seq);
			}
			return arr;
		}
	}

	@Override
	protected void SpecialSetRelate(Param param, Column c) throws Exception {
		// When the request lists checkbox group names, columns missing from that list add nothing
		// to result; listed ones store their submitted values joined with commas, e.g. [a, b]
		// gives "a,b", and no values give an empty string.
		if (param.have("_checkbox_group_list")) {
			if (((ArrayList<?>) param.get("_checkbox_group_list"))
					.indexOf(c.getPname()) == -1) {
				return;
			}
			String[] arr = param.getArray(c.getPname());
			StringBuilder sb = new StringBuilder();
			if (arr != null) {
				for (String item : arr) {
					if (sb.length() > 0) {
						sb.append(",");
					}
					sb.append(item);
				}
			}
			this.result.put(c.getPname(), sb.toString());
		} else {
			super.SpecialSetRelate(param, c);
		}
	}

	@Override
	protected void SpecialSetOperatorDeptName(Param param, Column column)
			throws Exception {
		InputColumn ic = (InputColumn)column;
		// && binds tighter than ||: the base fills the value unless the field is an editable
		// TextField or a SelectDept, and even then when nothing non-empty was submitted;
		// isColumnSubmit runs only in those two cases, where it also stores the submitted value.
		if ((ic.getCtrlType() != CtrlType.TextField || ic.isReadonlyFlag())
				&& ic.getCtrlType() != CtrlType.SelectDept
				|| !isColumnSubmit(param, column))
			super.SpecialSetOperatorDeptName(param, column);
	}

	@Override
	protected void SpecialSetDict(Param param, Column column) {
		InputColumn ic = (InputColumn)column;
		// Checkbox groups store the chosen codes wrapped in commas, so [a, b] becomes ",a,b,"; no
		// selection stores null.
		if (ic.getCtrlType() == CtrlType.CheckboxGroup) {
			String[] values = param.getArray(ic.getPname());
			String ret = null;
			if (values != null && values.length > 0) {
				StringBuilder sb = new StringBuilder(",");
				for (String item : values) {
					sb.append(item).append(',');
				}
				ret = sb.toString();
			}
			this.result.put(ic.getPname(), ret);
		} else {
			super.SpecialSetDict(param, column);
		}
	}

	@Override
	protected void SpecialSetOperatorUserName(Param param, Column column)
			throws Exception {
		InputColumn ic = (InputColumn)column;
		// Same rule as the department name above, with SelectUser in place of SelectDept.
		if ((ic.getCtrlType() != CtrlType.TextField || ic.isReadonlyFlag())
				&& ic.getCtrlType() != CtrlType.SelectUser
				|| !isColumnSubmit(param, column))
			super.SpecialSetOperatorUserName(param, column);
	}
}
