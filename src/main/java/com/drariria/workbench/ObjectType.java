/*
 * Integer codes for the kinds of node in the object tree, kept as constants in an interface so
 * callers write ObjectType.X. ObjectNode keeps one in its type field and writes it to
 * object_base.OBJECT_TYPE in addChild. It compares nodes against these codes in getChilds(int),
 * findAllChildsByType and upTo. upTo(SYSTEM) finds the nearest SYSTEM node, and its id is passed
 * as systemId to the logged exec calls in addChild, updateName and updateParent.
 */
package com.drariria.workbench;

/**
 * 数据仓库对象类型
 * 
 */
public interface ObjectType
{
	// ****************************************************************************************
	// 1. 用户（系统+主题库）
	public final static int SYSTEM = 0;// 用户
	// ****************************************************************************************
	// 1. 系统（系统+主题库）
	public final static int APPLICATION = 1;// 系统
	// 2. 元数据（系统+主题库）
	public final static int METATABLE = 2;// 元数据
	/**
	 * PortalNode and PortaletNode do not set their own type: each keeps the code its creator
	 * passes, so PORTAL or PORTALET applies only when the caller passes that code.
	 */
	public final static int PORTAL = 3;
	public final static int QUERY = 4;// 查询
	public final static int MODULE = 5;// 窗体
	public final static int TOP = 6;
	public final static int PROGRAM = 7;
	public final static int WIDGET = 8;// 模块
	public final static int CHART = 9;// 图表
	public final static int APPLICATIONGROUP = 10;// 系统组
	public final static int MAP = 11;// 电子地图
	public final static int MAPLAYERGROUP = 12;// 图层分组
	public final static int MAPLAYER = 13;// 图层
	public final static int MAPPOI = 14;// 双击弹出
	public final static int MAPMENU = 15;// 右键菜单
	public final static int WORKFLOW = 16;// 工作流模板
	public final static int WORKFLOWACT = 17;// 业务工作流
	public final static int TASK = 18;// 任务
	public final static int MAPEDIT = 19;// 地图编辑工具
	public final static int REPORT = 20;// 报表
	public final static int TEXTREPORT = 21;// 文档报表

	// ****************************************************************************************
	// 1. 系统（系统）
	public final static int DIRECTORY = 22;// 目录
	public final static int MAINFRAME = 23;// 门户
	public final static int LEFTFRAME = 24;// 左框架，树
	public final static int RIGHTFRAME = 25;// 右框架，主面板
	public final static int UPPERFRAME = 26;// 上框架
	public final static int LOWERFRAME = 27;// 下框架
	public final static int PORTALET = 28;// 业务门户
	// 2. 系统（主题库）
	public final static int SCRAPER = 29;
	public final static int SCRAPERGROUP = 30;
	public final static int STRATEGY = 31;
	public final static int WORKFLOWGROUP = 32;// 工作流组
	public final static int INTEGRATE = 33;// 集成模板
	public final static int DATASERVICE = 34;// 数据服务
	public final static int SEARCH = 35;// 搜索
	public final static int SEARCHCATEGORY = 36;// 种子分类
	public final static int QUALITY = 37;// 质量检查
	public final static int DBLINK = 38;// 数据库连接
	public final static int USERTYPE = 39;// 用户角色
	public final static int QUALITYGROUP = 40;
	public final static int DATASERVICEGROUP = 41;// 数据服务组
	// ****************************************************************************************
	// 门户
	public final static int SITE = 42;// 门户网站
	public final static int SITESTRUCTUREDIR = 43;// 站点结构目录
	public final static int SITEWIDGETDIR = 44;// 站点挂件目录
	public final static int SITETEMPLATEDIR = 45;// 站点模板目录
	public final static int SITERESOURCEDIR = 46;// 站点资源目录
	public final static int SITESTRUCTURE = 47;// 站点结构
	public final static int SITEWIDGET = 48;// 站点挂件
	public final static int SITETEMPLATE = 49;// 站点模板
	/**
	 * The codes run from 0 to 50 with no gaps or repeats. addChild handles a parent of type -1,
	 * which is outside this range, as its own case and writes without system and user arguments.
	 */
	public final static int SITERESOURCE = 50;// 站点资源
}
