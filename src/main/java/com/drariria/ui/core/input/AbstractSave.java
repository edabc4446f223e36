package com.drariria.ui.core.input;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.SQLUtils;
import com.drariria.database.Attribute;
import com.drariria.database.AttributeDict;
import com.drariria.database.AttributeSequence;
import com.drariria.database.Column;
import com.drariria.database.ColumnDivider;
import com.drariria.database.DataType;
import com.drariria.database.MetaColumn;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.database.SpecialSet;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.NavgatorHandler;
import com.drariria.ui.core.utils.Param;
import com.drariria.ui.core.utils.UUIDGenerator;
import com.drariria.ui.core.utils.VaryString;
import com.drariria.unit.Unit;
import com.drariria.unit.UnitFactory;
import com.drariria.util.Arr;
import com.drariria.util.ImageTools;
import com.drariria.util.Password;
import com.drariria.util.Strings;
import com.drariria.workbench.usertype.UserType;
import com.drariria.workbench.usertype.UserTypeFactory;
import com.drariria.workbench.widget.Widget;
import com.drariria.workbench.widget.WidgetFactory;
import com.drariria.workbench.widget.WidgetType;
import com.torletor.api.core.model.CertManager;
import com.torletor.api.core.model.Dept;
import com.torletor.api.core.model.Organization;
import com.torletor.api.core.model.User;
import com.evdedex.EFile;
import com.evdedex.core.KingleSystem;
import com.evdedex.sql.NullObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.regex.Pattern;

import oracle.spatial.geometry.JGeometry;

/**
 * Shared base for input handlers; the state in the fields below lives for one save or update on an
 * instance.
 */
abstract public class AbstractSave extends ColumnDivider implements
		InputOperation {
	/**
	 * Columns of the target table, scanned by save, update and the file handlers; this class never
	 * assigns it, so it must be set before save or update run.
	 */
	protected Column[] columns = null;
	/**
	 * Set by TypeBLOB, TypeCLOB and a successful ProcessGEOMETRY; makes execute bind raw objects
	 * through execLarge instead of strings. Nothing here resets it.
	 */
	protected boolean haveLarge = false;
	/**
	 * True only once save has started; update does not change it, so it keeps its default of false
	 * unless save ran earlier on this instance.
	 */
	protected boolean isInsert = false;
	/**
	 * Cleared when geometry input cannot be converted; execute then skips the statement entirely.
	 */
	protected boolean isValid = true;
	/**
	 * Column pname to bind value; its iteration order fixes both the column order in the SQL and
	 * the order of the bound values.
	 */
	protected Param result = null;
	/** 执行的sql */
	protected String sql = null;
	/**
	 * Metadata id passed to MetaFactory.getObject when the SQL and geometry SRID are resolved.
	 */
	protected String tableId = "0";

	/**
	 * paramTable is not used; the constructor only prepares an empty result map.
	 */
	public AbstractSave(Param paramTable) {
		result = new Param();
	}

	@Override
	protected boolean beforeDeal(Param param, Column c) throws Exception {
		if (!isInsert && c.isPrimaryKey())
			return false;
		if (!isInsert && c.getSpecialSet() == SpecialSet.RelatedPassword)
			return false;
		if (c.hasForeignKey()) {
			SpecialSetRelate(param, c);
			return false;
		}
		return true;
	}

	@Override
	protected void afterDeal(Param param, Column c) throws Exception {
	}

	/**
	 * getValueArray is called first in both branches because it is what assigns sql; result is
	 * published under "result" in param only after the statement ran, and nothing at all runs when
	 * isValid is false.
	 */
	protected void execute(Param param) throws Err {
		try {
			if (isValid) {
				if (!haveLarge) {
					// Plain path: each value becomes its toString(), while a null stays null in
					// the string array.
					Object[] oarr = getValueArray(param);
					String arr[] = new String[oarr.length];
					for (int i = 0; i < oarr.length; i++) {
						if (oarr[i] != null)
							arr[i] = oarr[i].toString();
					}
					param.getConnection("local").exec(sql, arr);
				} else {
					// Large path keeps EFile and geometry STRUCT objects as they are, so the
					// connection can stream them.
					Object[] oarr = getValueArray(param);
					param.getConnection("local").execLarge(sql, oarr);
				}
				param.put("result", result);
			}
		} catch (Exception e) {
			// Any failure is printed and rethrown as Err, so callers only ever see Err.
			e.printStackTrace();
			throw Err.parse(e);
		}
	}

	/**
	 * Ids are compared as ints, so a non-numeric columnId throws NumberFormatException; no match
	 * gives null.
	 */
	protected Column getColumn(String columnId) {
		int id = Integer.parseInt(columnId);
		for (Column c : columns) {
			if (c.getId() == id)
				return c;
		}
		return null;
	};

	protected Object getColumnRawValue(Param param, Column c) {
		return c == null ? null : param.get(c.getPname());
	}

	public String getTableId() {
		return tableId;
	}
	/**
	 * Builds sql and returns the values to bind. Example: insert with result {NAME="a", AGE="3"}
	 * on table T gives "insert into T(NAME,AGE) values (?,?)" and ["a","3"]; update with dataId
	 * "7" gives "update T set NAME=?,AGE=?" plus the WHERE text from CoreUtils, with "7" bound
	 * after "3".
	 */
	protected Object[] getValueArray(Param param) {
		String[] darr = null;// 主键值数组
		int rlen = result.size();// 结果数组长度
		// On update the key values come from dataId, split on the navigator separator, and the
		// array is widened to hold them after the SET values.
		if (!isInsert) {
			darr = param.getString("dataId").split(
					NavgatorHandler.dataIdSeprator);
			rlen += darr.length;
		}
		Object[] arr = new Object[rlen];// 结果数组
		MetaTable mt = MetaFactory.getObject(this.tableId);
		StringBuilder sqlBuilder = new StringBuilder(300);
		if (isInsert)
			sqlBuilder.append("insert into ").append(mt.getName())
					.append("(");
		else
			sqlBuilder.append("update ").append(mt.getName()).append(" set ");
		ArrayList<String> al = new ArrayList<String>(result.size());
		int i = 0;
		MetaColumn mc = null;
		// Keys with no matching metadata column are skipped; the name, the placeholder and arr[i]
		// are written in the same pass, so the i-th placeholder binds arr[i].
		for (Map.Entry<String, Object> e : result.entrySet()) {
			mc = mt.getColumnByName(e.getKey());
			if (mc == null)
				continue;
			if (i > 0)
				sqlBuilder.append(",");
			sqlBuilder.append(e.getKey());
			// Insert collects placeholders to list after VALUES, while update writes each one
			// right after its column name.
			if (isInsert)
				al.add(this.transInterrogation(mc));
			else
				sqlBuilder.append("=").append(this.transInterrogation(mc));
			arr[i++] = e.getValue();
		}
		if (isInsert) {
			sqlBuilder.append(") values (");
			for (i = 0; i < al.size(); i++) {
				if (i > 0)
					sqlBuilder.append(",");
				sqlBuilder.append(al.get(i));
			}
			sqlBuilder.append(")");
		} else {
			sqlBuilder.append(CoreUtils.getSqlWhere(param, mt, true));
			// Key values go directly after the last SET value, so their order must match the
			// placeholders in the WHERE text.
			System.arraycopy(darr, 0, arr, i, darr.length);
		}
		sql = sqlBuilder.toString();
		return arr;
	}

	/**
	 * Subclass hook for preparing state from the request.
	 */
	abstract protected void init(Param param) throws Err;

	/**
	 * 检查数据的完整性
	 * 
	 * @param c
	 *            检查项
	 * @return true 可以正常录入数据值<br>
	 *         false 不能录入数据值，因为在非添加录入时，数据传入值为空<br>
	 */
	protected boolean isColumnSubmit(Param param, Column c) {
		// Null means the column was not sent: nothing is recorded. An empty string records null on
		// update, which clears the column, but is left out on insert. Any other value is recorded
		// as sent and true is returned, which lets callers continue with type-specific handling.
		Object str = param.get(c.getPname());
		if (str == null)
			return false;
		else {
			if (str.toString().length() == 0) {
				if (!isInsert)
					result.put(c.getPname(), null);
				return false;
			}
			result.put(c.getPname(), str);
			return true;
		}
	}

	/**
	 * Reads in 1024-char chunks until read returns -1; the reader is closed in finally even when
	 * reading fails.
	 */
	protected String readString(Reader in) throws IOException {
        StringBuffer sb = new StringBuffer();
        try {
            char buf[] = new char[1024];
            int i;

            while ((i = in.read(buf)) != -1) {
                sb.append(buf, 0, i);
            }
        } finally {
            if (in != null) {
                in.close();
            }
        }
        return sb.toString();
    }

	/**
	 * Primary keys go first so values generated for them, such as sequence or random keys, are
	 * already in result when later columns need them, e.g. SpecialSetFileLink builds file names
	 * from them.
	 */
	public void save(Param param) throws Err {
		this.isInsert = true;
		boolean haveUser = false;
		for (Column c : columns) {
			if (c.isPrimaryKey())
				try {
					deal(param, c);
				} catch (Exception e) {
					e.printStackTrace();
					throw Err.parse(e);
				}
		}
		for (Column c : this.columns) {
			try {
				// Any of these user-related special sets means the row also describes a login
				// user.
				if (c.getSpecialSet() == SpecialSet.RelatedUserId
						|| c.getSpecialSet() == SpecialSet.RelatedUserIdSequence
						|| c.getSpecialSet() == SpecialSet.RelatedPassword
						|| c.getSpecialSet() == SpecialSet.RelatedUserName
						|| c.getSpecialSet() == SpecialSet.RelatedRealName
						|| c.getSpecialSet() == SpecialSet.RelatedGroupID)
					haveUser = true;
				if (!c.isPrimaryKey())
					deal(param, c);
			} catch (Exception e) {
				e.printStackTrace();
				throw Err.parse(e);
			}
		}
		// Gathers the user's fields; userId comes from result for a generated id and from the raw
		// request otherwise, and the password is hashed with Password.createPassword before the
		// checks.
		if (haveUser) {
			String pwd = "";
			String userId = "";
			String deptId = "";
			String realName = "";
			String userName = "";
			String tableId = "";
			for (Column c : this.columns) {
				if (c.getSpecialSet() == SpecialSet.RelatedUserId
						|| c.getSpecialSet() == SpecialSet.RelatedUserIdSequence) {
					userId = c.getSpecialSet() == SpecialSet.RelatedUserIdSequence
							? (String) result.get(c.getPname())
							: (String) param.get(c.getPname());
				} else if (c.getSpecialSet() == SpecialSet.RelatedPassword) {
					String str = (String) param.get(c.getPname());
					pwd = Password.createPassword(str);
				} else if (c.getSpecialSet() == SpecialSet.RelatedUserName) {
					userName = (String) param.get(c.getPname());
				} else if (c.getSpecialSet() == SpecialSet.RelatedRealName) {
					realName = (String) param.get(c.getPname());
				} else if (c.getSpecialSet() == SpecialSet.RelatedGroupID) {
					deptId = (String) param.get(c.getPname());
				}
				
				// This local tableId shadows the field and ends up holding the object id of the
				// last column scanned.
				tableId = c.getObjectId();
			}
			// Password, user id, user name and real name are required and each missing one throws
			// its own Err; deptId may stay empty.
			if (pwd.equals("")) {
				throw new Err(Err.DEFINED_ERROR, "设置表存储用户认证信息，但为设定关联用户密码字段！");
			}
			if (userId.equals("")) {
				throw new Err(Err.DEFINED_ERROR, "设置表存储用户认证信息，但为设定关联用户ID字段！");
			}
			if (userName.equals("")) {
				throw new Err(Err.DEFINED_ERROR, "设置表存储用户认证信息，但为设定关联用户名字段！");
			}
			if (realName.equals("")) {
				throw new Err(Err.DEFINED_ERROR, "设置表存储用户认证信息，但为设定关联用户真实姓名字段！");
			}
			UserTypeFactory UF = UserTypeFactory.getInstance();
			// The user is only registered when a user type is bound to that table, and
			// registration happens before the row itself is written.
			if (UF.getUserTypeByTable(tableId) != null) {

				UserType relateUserType = UF.getUserTypeByTable(tableId);
				User newUser = new User(userId, deptId, "", "", "0", pwd, realName, "true",
						"", userName, "", "y", "true", ""
						, "", "", ""
						, "", relateUserType);
				CertManager.getInstance().loadRelatedUser(newUser);
			}
		}
		this.execute(param);
	}

	/**
	 * 设置文件属性，如文件名、类型和大小
	 * 
	 * @param param
	 * @param fileName
	 * @param fileType
	 * @param fileSize
	 */
	protected void setFileAttribute(Param param, String fileName,
			String fileType, String fileSize, EFile thumb) {
		for (Column c : this.columns) {
			if (fileName != null && c.getSpecialSet() == SpecialSet.FileName) {
				result.put(c.getPname(), fileName);
			} else if (fileType != null
					&& c.getSpecialSet() == SpecialSet.FileType) {
				result.put(c.getPname(), fileType);
			} else if (fileSize != null
					&& c.getSpecialSet() == SpecialSet.FileSize) {
				result.put(c.getPname(), fileSize);
			} else if (thumb != null
					&& c.getSpecialSet() == SpecialSet.ThumbNail) {
				result.put(c.getPname(), thumb);
			}
		}
	}

	protected void setFileAttribute(Param param, String fileName,
			String fileType, String fileSize, String thumb) {
		// Same as the EFile variant, except the thumbnail is a path string stored in the
		// ThumbNailLink column.
		for (Column c : this.columns) {
			if (fileName != null && c.getSpecialSet() == SpecialSet.FileName) {
				result.put(c.getPname(), fileName);
			} else if (fileType != null
					&& c.getSpecialSet() == SpecialSet.FileType) {
				result.put(c.getPname(), fileType);
			} else if (fileSize != null
					&& c.getSpecialSet() == SpecialSet.FileSize) {
				result.put(c.getPname(), fileSize);
			} else if (thumb != null
					&& c.getSpecialSet() == SpecialSet.ThumbNailLink) {
				result.put(c.getPname(), thumb);
			}

		}
	}

	/**
	 * 设置文件属性，如文件名、类型和大小
	 * 
	 * @param param
	 * @param fileName
	 * @param fileType
	 * @param fileSize
	 */
	protected void setFileAttribute(Param param, String fileName,
			String fileType, String fileSize) {
		for (Column c : this.columns) {
			if (fileName != null && c.getSpecialSet() == SpecialSet.FileName) {
				result.put(c.getPname(), fileName);
			} else if (fileType != null
					&& c.getSpecialSet() == SpecialSet.FileType) {
				result.put(c.getPname(), fileType);
			} else { 
				if (fileSize != null && c.getSpecialSet() == SpecialSet.FileSize)
					result.put(c.getPname(), fileSize);
			}
		}
	}

	public void setTableId(String tableId) {
		this.tableId = tableId;
	}

	@Override
	protected void SpecialSetAutoIncrease(Param param, Column c)
			throws Err {
		if (this.isInsert) {
			AttributeSequence att = (AttributeSequence) c
					.getAttribute("sequence");
			if (att == null)
				throw new Err(
						Err.DEFINED_ERROR,
						"关联表中，自增列设定错误，可能是由于系统升级或元数据损坏造成错误。",
						"<ol><li>1、返回应用管理->数据库管理。</li>"
								+ "<li>2、找到关联的表，找到特殊选项为'自动增长的列'</li>"
								+ "<li>3、在列修改界面中，先将特殊选项设为空，点击保存</li>"
								+ "<li>4、再打开列修改界面，重新设为自动增长，点击保存</li></ol>");
			result.put(c.getPname(),
					att.getNext(param.getConnection("plat")));
		}
	}

	@Override
	protected void SpecialSetRelatedUserIdSequence(Param param, Column c)
			throws Err {
		if (this.isInsert) {
			 Connection conCert = param.getConnection("cert");
			 String userId = SQLUtils.getNextVal(conCert, "12");
			 result.put(c.getPname(), userId);
		}
	}
	
	@Override
	protected void SpecialSetCreateDate(Param param, Column c)
			throws Exception {
		if (this.isInsert)
			SpecialSetNow(param, c);
	}

	@Override
	protected void SpecialSetCreatorDeptID(Param param, Column c)
			throws Exception {
		if (this.isInsert)
			SpecialSetOperatorDeptID(param, c);
	}

	@Override
	protected void SpecialSetCreatorUserID(Param param, Column c)
			throws Exception {
		if (this.isInsert)
			SpecialSetOperatorUserID(param, c);
	}
	
	@Override
	protected void SpecialSetCreatorDeptName(Param param, Column column)
			throws Exception {
		if (this.isInsert)
			SpecialSetOperatorDeptName(param, column);
	}
	
	@Override
	protected void SpecialSetCreatorUserName(Param param, Column column)
			throws Exception {
		if (this.isInsert)
			SpecialSetOperatorUserName(param, column);
	}

	@Override
	protected void SpecialSetDateFormat(Param param, Column c)
			throws Exception {
		SpecialSetNoSpecialSet(param, c);
	}

	@Override
	protected void SpecialSetDict(Param param, Column c) {
		this.isColumnSubmit(param, c);
	}
	
	@Override
	protected void SpecialSetEffectiveTag(Param param, Column c)
			throws Exception {
		this.isColumnSubmit(param, c);
	}

	@Override
	protected void SpecialSetGeoObject(Param param, Column c)
			throws Exception {
		// The SRID is read from the column named by a dictionary attribute with option id "11"; if
		// several match, the last one wins, and an empty value falls back to "4326".
		if (isColumnSubmit(param, c)) {
			String SRID = "";
			MetaTable mt = MetaFactory.getObject(tableId);
			for (Attribute att : mt.getAttributes()) {
				if (att instanceof AttributeDict) {
					AttributeDict attd = (AttributeDict) att;
					if (attd.getOptionId().equals("11")
							&& getColumn(attd.getColumnId()) != null) {
						SRID = (String) getColumnRawValue(param,
								getColumn(attd.getColumnId()));
					}
				}
			}
			if (SRID.equals(""))
				SRID = "4326";
			this.TypeGEOMETRY(param, SRID, c);
		}
	}
	
	@Override
	protected void SpecialSetIntegrateID(Param param, Column c)
			throws Exception {
		this.isColumnSubmit(param, c);
	}
	
	@Override
	protected void SpecialSetLatitude(Param param, Column c)
			throws Exception {
		SpecialSetNoSpecialSet(param, c);
	}
	
	@Override
	protected void SpecialSetLongitude(Param param, Column c)
			throws Exception {
		SpecialSetNoSpecialSet(param, c);
	}
	
	@Override
	protected void SpecialSetNoSpecialSet(Param param, Column c)
			throws Exception {
		if (isColumnSubmit(param, c)) {
			super.SpecialSetNoSpecialSet(param, c);
		}
	}

	@Override
	protected void SpecialSetNow(Param param, Column c) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		result.put(c.getPname(), sdf.format(new Date()));
	}
	
	@Override
	protected void SpecialSetOperatorDeptID(Param param, Column c)
			throws Exception {
		User u = CertManager.getUser(param.getString("userId"));
		if (u != null) {
			Dept d = u.getDept();
			result.put(c.getPname(), String.valueOf(d.getDeptId()));
		}
	}
	
	@Override
	protected void SpecialSetOperatorDeptName(Param param, Column column)
			throws Exception {
		User u = CertManager.getUser(param.getString("userId"));
		if (u != null) {
			result.put(column.getPname(), u.getDept().getName());
		}
	}

	@Override
	protected void SpecialSetOperatorUserID(Param param, Column c)
			throws Exception {
		result.put(c.getPname(), param.getString("userId"));
	}
	
	@Override
	protected void SpecialSetOperatorUserName(Param param, Column column)
			throws Exception {
		User u = CertManager.getUser(param.getString("userId"));
		if (u != null) {
			result.put(column.getPname(), u.getRealName());
		}
	}
	
	@Override
	protected void SpecialSetRandomString(Param param, Column c) {
		if (this.isInsert) {
			UUIDGenerator u = new UUIDGenerator();
			result.put(c.getPname(), String.valueOf(u.generate()));
		} else {
			isColumnSubmit(param, c);
		}
	}

	/**
	 * 检查录入项是否为关联表项，关联项的值存储将使用多选关联值，否则使用数据录入值。<br>
	 * 
	 * @param param
	 * @param c
	 * @throws Exception 
	 */
	protected void SpecialSetRelate(Param param, Column c) throws Exception {
		String widgetId=((InputColumn)c).getLinkWidget().trim();
		if((Strings.isNumeric(widgetId)&&Integer.parseInt(widgetId)>0)||!Strings.isNumeric(widgetId)){
		Widget widget=WidgetFactory.getWidget(param.getConnection("plat"), widgetId);
		if(widget.getWidgetType()==WidgetType.BoxSelect||widget.getWidgetType()==WidgetType.CheckboxGroup){
			String[] str = param.getArray(c.getPname());
			result.put(c.getPname(), Arr.join(str,","));
		}else
			SpecialSetNoSpecialSet(param, c);
		}else 
			SpecialSetNoSpecialSet(param, c);
	}

	@Override
	protected void SpecialSetSelectColor(Param param, Column c)
			throws Exception {
		SpecialSetNoSpecialSet(param, c);
	}
	
	@Override
	protected void SpecialSetCreatorOrgID(Param param, Column c)
			throws Exception {
		if (this.isInsert)
			SpecialSetOperatorOrgID(param, c);
	}
	
	@Override
	protected void SpecialSetOperatorOrgID(Param param, Column c)
			throws Exception {
		User u = CertManager.getUser(param.getString("userId"));
		if (u != null) {
			Organization org = u.getOrganization();
			result.put(c.getPname(), String.valueOf(org.getId()));
		}
	}
	
	@Override
	protected void SpecialSetOperatorOrgName(Param param, Column column)
			throws Exception {
		User u = CertManager.getUser(param.getString("userId"));
		if (u != null) {
			result.put(column.getPname(), u.getOrganization().getName());
		}
	}

	@Override
	protected void SpecialSetSelectOrgID(Param param, Column c)
			throws Exception {
		isColumnSubmit(param, c);
	}
	
	@Override
	protected void SpecialSetCreatorOrgName(Param param, Column column)
			throws Exception {
		if (this.isInsert)
			SpecialSetOperatorOrgName(param, column);
	}

	@Override
	protected void SpecialSetSelectOrgName(Param param, Column column)
			throws Exception {
		isColumnSubmit(param, column);
	}

	@Override
	protected void SpecialSetSelectDeptID(Param param, Column c) {
		isColumnSubmit(param, c);
	}
	
	@Override
	protected void SpecialSetSelectDeptName(Param param, Column column)
			throws Exception {
		isColumnSubmit(param, column);
	}
	
	@Override
	protected void SpecialSetSelectUserName(Param param, Column column)
			throws Exception {
		isColumnSubmit(param, column);
	}
	
	@Override
	protected void SpecialSetSelectUserID(Param param, Column c) {
		isColumnSubmit(param, c);
	}
	
	@Override
	protected void SpecialSetUpdateDate(Param param, Column c)
			throws Exception {
		this.SpecialSetNow(param, c);
	}
	
	@Override
	protected void SpecialSetVaryRandomString(Param param, Column c)
			throws Exception {
		result.put(c.getPname(), VaryString.getRandomString(c.getLength()));
	}

	@Override
	protected void SpecialSetWorkflowSign(Param param, Column c)
			throws Exception {
		this.isColumnSubmit(param, c);
	}

	@Override
	protected void SpecialSetRelatedPassword(Param param, Column column) throws Exception {
		if (this.isInsert) {
			String str = (String) param.get(column.getPname());
			String pwd = Password.createPassword(str);
			result.put(column.getPname(), pwd);
		} 
	}
	
	@Override
	protected void SpecialSetRelatedUserId(Param param, Column column) throws Exception {
		String str = (String) param.get(column.getPname());
		result.put(column.getPname(), str);
	}
	
	@Override
	protected void SpecialSetRelatedUserName(Param param, Column column) throws Exception {
		String str = (String) param.get(column.getPname());
		result.put(column.getPname(), str);
	}
	
	@Override
	protected void SpecialSetRelatedRealName(Param param, Column column) throws Exception {
		String str = (String) param.get(column.getPname());
		result.put(column.getPname(), str);
	}
	
	/**
	 * Parses comma-separated ordinates, e.g. "1.5, 2" gives [1.5, 2.0]; a bad number throws, which
	 * ProcessGEOMETRY turns into an Err. Null or empty input writes NullObject.STRUCT.
	 */
	protected Object toGeoStruct(Connection con, Object geoValue, int srid,
			SpecialSet geoType) throws SQLException {
		Object struct = null;
		if (geoValue != null && !geoValue.equals("")) {
			String[] strArr = geoValue.toString().split(",");
			double[] ordinates = new double[strArr.length];
			for (int i = 0; i < strArr.length; i++) {
				ordinates[i] = Double.parseDouble(strArr[i].trim());
			}
			strArr = null;
			JGeometry geom = null;
			// The int arrays are Oracle SDO element info triplets (offset, element type,
			// interpretation): type 2 is a line and 2003 a polygon exterior ring, with
			// interpretation 1 for straight segments and 2 for arcs. A point uses only the first
			// two ordinates.
			switch (geoType) {
			case GeoPoint:
				// 创建一个点，提供xy
				geom = new JGeometry(ordinates[0], ordinates[1], srid);
				break;
			case GeoLine:				
				geom = new JGeometry(2, srid, new int[] { 1, 2, 1 },
							ordinates);
				break;
			case GeoCurve:
				geom = new JGeometry(2, srid, new int[] { 1, 2, 2 },
						ordinates);
				break;
			case GeoPembroke:
				geom = new JGeometry(3, srid, new int[] { 1, 2003, 1 },
						ordinates);
				break;
			case GeoSurface:
				geom = new JGeometry(3, srid, new int[] { 1, 2003, 2 },
						ordinates);
				break;
			default:
				throw new RuntimeException("无法判断 Geometry 类型");
			}
			// Needs the JDBC connection behind con, since the STRUCT is built against it.
			struct = JGeometry.store(geom, con.con);
		} else {
			// 空值使用 NullObject.STRUCT 写入
			struct = NullObject.STRUCT;
		}

		return struct;
	}
	
	/**
	 * 返回列在SQL中对应的占位表达式
	 * 
	 * @param c
	 * @return
	 */
	protected String transInterrogation(Column c) {
		if (c.getDataType() == DataType.DATE){
			if (c.getSpecialSet() == SpecialSet.YYYYMMDDHHMMSS)
				return "$str_date(?,15)";
			else if(c.getSpecialSet() == SpecialSet.YYYYMMDDHHMM){
				return "$str_date(?,115)";
			}  
			return "$str_date(?,111)";
		}
		if (c.getDataType() == DataType.GEOMETRY){
			return "sdo_cs.transform(?,4326)";
		}
		return "?";
	}

	@Override
	protected void TypeBLOB(Param param, Column c) {
		EFile uf = param.getEFile(c.getPname());
		if (uf != null) {
			String fileName = uf.getAttribute("file-name");
			if (fileName.equals(""))
				fileName = null;
			else
				fileName = fileName.substring(
						fileName.lastIndexOf("\\") + 1,
						fileName.length());
			String fileType = uf.getAttribute("content-type");
			if (fileType.equals(""))
				fileType = null;
			else
				fileType = fileType.substring(
						fileType.lastIndexOf("/") + 1,
						fileType.length());

			boolean havaThumb = false;
			// An 80x60 JPEG thumbnail is only made when the table has a ThumbNail column and the
			// name ends in a listed image extension.
			for (Column ic : this.columns) {
				if (ic.getSpecialSet() == SpecialSet.ThumbNail) {
					havaThumb = true;
					break;
				}
			}
			EFile thumbnail = null;
			Pattern pattern = Pattern
					.compile(".+\\.(gif|jpg|png|jpeg|bmp)$");
			if (havaThumb && pattern.matcher(fileName).matches()) {
				try {
					thumbnail = new EFile();
					thumbnail.setAttribute("file-name", fileName
							.substring(0, fileName.lastIndexOf("."))
							+ ".jpg");
					
					FileInputStream fin = uf
							.getInputStream();
					FileOutputStream srcStream = thumbnail
							.getOutputStream();
					// Both streams are closed even if resizing or encoding fails.
					try {
						ImageTools.encodeJpeg(srcStream,
								ImageTools.resizeIn(fin, 80, 60));
					} finally {
						fin.close();
						srcStream.close();
					}
					
					// 将缩略图也存入数据库。
					setFileAttribute(param, fileName, fileType,
							String.valueOf(uf.length()), thumbnail);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				setFileAttribute(param, fileName, fileType,
						String.valueOf(uf.length()));
			}
			// The EFile itself is bound, and haveLarge makes execute use execLarge.
			result.set(c.getPname(), uf);
			this.haveLarge = true;
		} else {
			// With no upload the column is removed from result, so the SQL leaves the stored value
			// alone.
			result.remove(c.getPname());
		}
	}
	
	@Override
	protected void SpecialSetFileLink(Param param, Column c) throws Exception {
		// 将文件存在外置的目录里
		EFile uf = param.getEFile(c.getPname());
		if (uf != null) {
			String fileName = uf.getAttribute("file-name");
			if (fileName.equals(""))
				fileName = null;
			else
				fileName = fileName.substring(
						fileName.lastIndexOf("\\") + 1,
						fileName.length());
			String fileType = uf.getAttribute("content-type");
			if (fileType.equals(""))
				fileType = null;
			else
				fileType = fileType.substring(
						fileType.lastIndexOf("/") + 1,
						fileType.length());

			boolean havaThumb = false;
			for (Column ic : this.columns) {
				if (ic.getSpecialSet() == SpecialSet.ThumbNailLink) {
					havaThumb = true;
					break;
				}
			}
			// 文件存储的正式路径，不包含文件名
			String dataPath = (String) KingleSystem.getProperty("data_path");
			// FULL_PATH is split on "/", and a "${X}" segment is replaced by param X:
			// "docs/${DEPT}" with DEPT=7 gives separator+"docs"+separator+"7".
			String path = c.getAttribute("FULL_PATH").getValue();
			String[] dirs = path.split("/");
			String fullDir = "";
			String relativeDir = "";
			for(int i=0; i<dirs.length; i++) {
				if(dirs[i].indexOf("${")!=-1) {
					fullDir += File.separator+param.getStr(dirs[i].substring(2,dirs[i].length()-1));
				} else {
					fullDir += File.separator+dirs[i];
				}
			}
			// relativeDir is what gets stored; fullDir adds the data_path prefix for disk access.
			relativeDir = fullDir;
			File baseDir = new File(dataPath+File.separator);
			fullDir = dataPath+fullDir;
			File curveDir = new File(fullDir);
			// Canonical paths must stay inside data_path, otherwise an Err is thrown before any
			// directory is created.
			if(!isWithinDir(baseDir, curveDir)) {
				throw new Err(Err.DEFINED_ERROR, "文件存储路径无效！");
			}
			if(!curveDir.exists()) curveDir.mkdirs();
			Pattern pattern = Pattern
					.compile(".+\\.(gif|jpg|png|jpeg|bmp)$");
			
			// 建立文件的唯一ID
			String pk="";
			// Each primary key without a foreign key adds separator+value, so key 12 gives "/12"
			// and two keys nest as "/a/b". Insert reads generated keys from result, update reads
			// them from the request.
			if (isInsert) {
				for(Column pc : columns) {
					if(pc.isPrimaryKey()&&!pc.hasForeignKey()) {
						pk += File.separator+result.getStr(pc.getPname());
					}
				}
			} else {
				for(Column pc : columns) {
					if(pc.isPrimaryKey()&&!pc.hasForeignKey()) {
						pk += File.separator+param.getStr(pc.getPname());
					}
				}
				// 对于已经存在的文件，删除它
				deleteKeyFiles(new File(fullDir+pk));
				// 如果原存在缩略文件，一并删除
				if (havaThumb && pattern.matcher(fileName).matches()) {
					try {
						File thumbDir = new File(fullDir+File.separator+"thumb");
						if(!thumbDir.exists()) thumbDir.mkdirs();
						deleteKeyFiles(new File(thumbDir.getPath()+pk));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
			String fullFileName;
			String relativeFileName;
			// The upload's extension is kept: "b.png" with pk "/12" gives fullDir+"/12.png".
			if(fileName.indexOf(".")!=-1) {
				fullFileName = fullDir+pk+fileName.substring(fileName.lastIndexOf("."), fileName.length());
				relativeFileName = relativeDir+pk+fileName.substring(fileName.lastIndexOf("."), fileName.length());
			} else {
				fullFileName = fullDir+pk;
				relativeFileName = relativeDir+pk;
			}
			// A second containment check covers the final file name, since key values become part
			// of the path.
			if(!isWithinDir(curveDir, new File(fullFileName))) {
				throw new Err(Err.DEFINED_ERROR, "文件存储路径无效！");
			}
				
			/***************** 自动缩略 **********************/
			EFile thumbnail = null;
			String thumbnailFileName = null;
			// A 160x120 JPEG is written under a "thumb" subdirectory and its path goes to the
			// ThumbNailLink column; failures are printed and swallowed.
			if (havaThumb && pattern.matcher(fileName).matches()) {
				try {
					File thumbDir = new File(fullDir+File.separator+"thumb");
					if(!thumbDir.exists()) thumbDir.mkdirs();
					thumbnail = new EFile();
					thumbnail.setAttribute("file-name", fileName.substring(0, fileName.lastIndexOf("."))+ ".jpg");
					FileInputStream fin = uf.getInputStream();
					FileOutputStream srcStream = thumbnail.getOutputStream();
					ImageTools.encodeJpeg(srcStream,ImageTools.resizeIn(fin, 160, 120));
					thumbnailFileName = fullDir+File.separator+"thumb"+File.separator+pk+".jpg";
					if(!isWithinDir(thumbDir, new File(thumbnailFileName))) {
						throw new Err(Err.DEFINED_ERROR, "文件存储路径无效！");
					}
					fin.close();
					srcStream.close();
					Files.copy(thumbnail.getFile().toPath(), new File(thumbnailFileName).toPath());
					// 缩略图路径也存入数据库。
					setFileAttribute(param, fileName, fileType,String.valueOf(uf.length()), thumbnailFileName);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				setFileAttribute(param, fileName, fileType,String.valueOf(uf.length()));
			}
			
			// 转存文件
			File targetFile = new File(fullFileName);
			// Any existing target is deleted first because Files.copy without REPLACE_EXISTING
			// fails when the target exists.
			if(targetFile.exists()) {
				targetFile.delete();
			}
			Files.copy(uf.getFile().toPath(),targetFile.toPath());
			result.set(c.getPname(), relativeFileName);
		} else {
			result.remove(c.getPname());
		}
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links; the trailing separator stops "/data2" from
	 * counting as inside "/data". The directory itself counts as inside.
	 */
	private static boolean isWithinDir(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (targetPath.equals(basePath))
			return true;
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.startsWith(prefix);
	}

	/**
	 * Deletes the files stored for one key: the exact name, or the name plus an extension.
	 */
	private static void deleteKeyFiles(File keyFile) {
		// listFiles returns null when the parent is missing or cannot be read, and then nothing is
		// deleted.
		File[] files = keyFile.getParentFile().listFiles();
		if (files == null)
			return;
		String keyName = keyFile.getName();
		for (File f : files) {
			String n = f.getName();
			// Matches "12" and "12.png" but not "123.png"; subdirectories are left alone.
			if (f.isFile() && (n.equals(keyName) || n.startsWith(keyName + ".")))
				f.delete();
		}
	}

	@Override
	protected void TypeCLOB(Param param, Column c) {
		haveLarge = true;
	}

	@Override
	protected void TypeDATE(Param param, Column c) {
	}

	@Override
	protected void TypeFLOAT(Param param, Column c) {
		unitCheck(param, c, result.getString(c.getPname()));
	}

	protected void TypeGEOMETRY(Param param, String SRID, Column c)
			throws Err {
		// Reads the raw request text rather than result and replaces the entry with the converted
		// geometry object.
		String value = (String) this.getColumnRawValue(param, c);
		Object geoValue = ProcessGEOMETRY(param, c, SRID, value);
		result.put(c.getPname(), geoValue);
	}
	
	protected Object ProcessGEOMETRY(Param param, Column c, String SRID, String value) throws Err {
		Object geoValue;
		// A geometry column must carry a GeoPoint/Line/Curve/Pembroke/Surface special set;
		// NoSpecialSet is rejected.
		SpecialSet geoType=c.getSpecialSet();
		if (geoType == SpecialSet.NoSpecialSet) {
			throw new Err(Err.DEFINED_ERROR, "未设定地理数据类型！");
		} else {
			// 由坐标值的前两位补全 SRID
			if(SRID.equals("214")||SRID.equals("23")) {
				
				// Tokens are re-joined with a leading space each, and the first two characters of
				// the last token complete the SRID: "23" with last token "39500,4000" becomes
				// "23"+(39+14) = "2353", and "214" with the same token becomes "21439".
				String[] gisDataArray=value.split(" ");
				StringBuffer gisBuffer= new StringBuffer();
				String preSRID="";
				for(int n=0;n<gisDataArray.length;n++)
				{
					preSRID=gisDataArray[n].substring(0, 2);
					gisBuffer.append(" "+gisDataArray[n]);
				}
				value=gisBuffer.toString();
				if(SRID.equals("214"))
					SRID+=preSRID;
				else
				    SRID+=String.valueOf(Integer.parseInt(preSRID)+14);
			}
			
			try {
				geoValue = this.toGeoStruct(param.getConnection("local"),
					value.trim(), Integer.parseInt(SRID), geoType);
				// Marks the statement for execLarge so the STRUCT is bound as an object.
				this.haveLarge = true;
					return geoValue;
			} catch (Exception e) {
				// Flags the whole save as invalid so execute writes nothing, then reports the
				// format error.
				this.isValid = false;//非法的地理数据不录入数据库
				throw new Err(Err.DEFINED_ERROR,
						"地理数据输入格式错误(正确的格式是用逗号分隔的小数),原因:"
								+ e.getMessage());
			}
		}
	}

	@Override
	protected void TypeINT(Param param, Column c) {
		unitCheck(param, c, result.getString(c.getPname()));
	}

	protected void unitCheck(Param param, Column c, String value) {
		// Runs only for columns with a unit, when the request sends pname+"_TZ_UNIT" with a
		// different unit and isNumeric accepts it; the value is converted from the sent unit to
		// the column's unit, passing 2 as the last argument.
		if (c.getUnit().length() > 0) {
			String p = param.getString(c.getPname() + "_TZ_UNIT");
			if (p != null && p.length() > 0 && !p.equals(c.getUnit())) {
				if (UnitFactory.isNumeric(p)) {
					Connection conPlat = param.getConnection("plat");
					UnitFactory uf = UnitFactory.getInstance();
					Unit uu = uf.getUnit(conPlat, c.getUnit());
					Unit pu = uf.getUnit(conPlat, p);
					result.put(c.getPname(), pu.converTo(uu, value, 2));
				}
			}
		}
	}

	/**
	 * Every column, keys included, goes to deal, with beforeDeal dropping primary keys and related
	 * passwords; failures are rethrown as Err without being printed.
	 */
	public void update(Param param) throws Err {
		for (Column c : columns) {
			try {
				deal(param, c);
			} catch (Exception e) {
				throw Err.parse(e);
			}
		}
		this.execute(param);
	}
}
