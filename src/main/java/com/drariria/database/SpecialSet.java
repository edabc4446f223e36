/*
 * Enumerates the special behaviours a field can carry, each with a numeric code, a display title
 * and a comma-delimited list of data type codes it applies to. The static parsers turn a stored
 * code and the field's data type into a constant. They fall back to NoSpecialSet when the code is
 * zero, unknown or unparsable, or when it is not allowed for that type.
 */
package com.drariria.database;

import com.drariria.i18n.Translator;

public enum SpecialSet {
	NoSpecialSet(0, "无", ",2,4,12,91,2004,2005,1111,"),	// 无
	Dict(1, "字典", ",12,4,"),	// 字典
	AutoIncrease(2, "自动增长", ",4,"),	// 自动增长
	SelectDeptID(3, "选择部门",",4,12,"),	// 选择部门
	SelectUserID(4, "选择用户",",4,12,"),	// 选择用户
	EffectiveTag(5, "数据有效标志", ",12,"),	// 数据有效标志
	Now(6, "当前日期",",91,"),	// 当前日期
	
	GeoPoint(16, "点数据",",1111,"),
	GeoLine(17, "折线数据",",1111,"),
	GeoCurve(18, "曲线数据",",1111,"),
	GeoPembroke(19, "折面数据",",1111,"),
	GeoSurface(20, "曲面数据",",1111,"),
	
	RandomString(21, "随机字符串", ",12,"),
	WorkflowSign(22, "工作流标识", ",12,"),
	CreateDate(23, "数据创建日期", ",91,"),
	VaryRandomString(24, "变长随机字符串", ",12,"),
	IntegrateID(25, "应用集成", ",4,"),
	UpdateDate(26, "最后更新日期", ",91,"),
	SelectColor(27, "选择颜色", ",12,"),
	
	YYYYMM(33, "年月", ",91,12,"),	// 年月
	YYYYS(34, "年季",",91,"),	// 年季
	YYYY(35, "年",",91,12,"),	// 年
	S(36, "季度",",91,"),	// 季度
	YYYYMMDD(38, "年月日",",91,"),	// 年月日
	YYYYMMDDHHMMSS(39, "年月日时分秒",",91,"),	// 年月日时分秒
	YYYYMMDDHHMM(40, "年月日时分",",91,"),	// 年月日时分
	
	Longitude(41, "经度", ",2,"),
	Latitude(42, "纬度", ",2,"),

	FileName(101, "文件名", ",12,"),
	FileType(102, "文件类型", ",12,"),
	FileSize(103, "文件大小", ",4,"),
	
	FileLink(131, "文件链接", ",12,"),
	ThumbNailLink(132, "缩略图链接", ",12,"),
	
	CreatorUserID(104, "数据创建者ID", ",4,12,"),
	OperatorUserID(105, "当前用户ID", ",4,12,"),
	CreatorDeptID(106, "数据创建者所在部门ID", ",4,12,"),
	OperatorDeptID(107, "当前用户所在部门ID", ",4,12,"),
	CreatorUserName(108, "数据创建者名称", ",12,"),
	OperatorUserName(109, "当前用户名称", ",12,"),
	CreatorDeptName(110, "数据创建者所在部门名称",",12,"),
	OperatorDeptName(111, "当前用户所在部门名称",",12,"),
	SelectDeptName(112, "选择部门名称", ",12,"),
	SelectUserName(113, "选择用户名称",",12,"),
	
	CreatorOrgID(114, "数据创建者所在机构ID", ",4,12,"),
	OperatorOrgID(115, "当前用户所在机构ID", ",4,12,"),
	CreatorOrgName(116, "数据创建者所在机构名称",",12,"),
	OperatorOrgName(117, "当前用户所在机构名称",",12,"),
	SelectOrgID(118, "选择部门", ",4,12,"),
	SelectOrgName(119, "选择机构名称",",12,"),
	
	RelatedUserId(120, "关联用户ID", ",4,12,"),
	RelatedUserIdSequence(122, "关联用户ID且自增生成", ",4,"),
	RelatedUserName(123, "关联用户用户名",",12,"),
	RelatedRealName(124, "关联用户真实姓名",",12,"),
	RelatedPassword(125, "关联用户密码",",12,"),
	RelatedGroupID(126, "关联用户分组ID", ",4,12,"),
	
	ThumbNail(130, "缩略图", ",2004,");
	
	private int value = -1;	// 特殊集的值
	private String title = null;	// 特殊集的显示
	/**
	 * Every code is wrapped in commas, the first and last included, so that a lookup can search
	 * for ",code," as a whole entry.
	 */
	private String type = null;	// 适用的字段类型，以逗号分隔，如 ",4,12,"

	public String toString(Translator t) {
		if (t != null)
			return t.trans(title);
		return title;
	}
	
	public boolean matchType(String type) {
		// The same wrapping keeps a short code from matching inside a longer one; for example,
		// type "2" does not match ",12,".
		if (this.type.indexOf("," + type + ",") != -1) {
			return true;
		}
		return false;
	}
	
	public int getValue() {
		return value;
	}

	private SpecialSet(int value, String title, String type) {
		this.type = type;
		this.title = title;
		this.value = value;
	}

	// 解析特殊集合
	public static SpecialSet parseSpecialSet(int sps, int dataType) {
		// Zero is checked first, so NoSpecialSet comes back here whatever the data type is.
		if (sps == 0) {	// 没有特殊集
			return NoSpecialSet;
		} else {	// 字段含有特殊集
			String ctype = "," + dataType + ",";
			// The constants are scanned in order, and the first one with that code whose type list
			// holds the data type is returned. For example, (6, 91) gives Now, but (6, 12) finds
			// no match and falls through to NoSpecialSet.
			for (SpecialSet sp : SpecialSet.values()) 
				if (sp.value == sps) {
					if (sp.type.indexOf(ctype) != -1) {
						return sp;
					}
				}
		}
		return NoSpecialSet;
	}
	
	// 解析特殊集合
	public static SpecialSet parseSpecialSet(String sps, DataType type) {
		// A non-numeric or null code, or a null type, throws inside this block and is turned into
		// NoSpecialSet.
		try {
			int spsInt = Integer.parseInt(sps);
			return parseSpecialSet(spsInt, type.value);
		} catch (Exception e) {
			return NoSpecialSet;
		}
	}
}
