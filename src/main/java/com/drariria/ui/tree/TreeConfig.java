/*
 * Holds one tree control's configuration as strings copied by position from a single row array and
 * exposed through getters; there are no setters, so values stay fixed after construction.
 */
package com.drariria.ui.tree;

public class TreeConfig
{
	/**
	 * Every field starts null and is assigned only in the constructor.
	 */
	private String CtrlId = null;
	private String LevelNum = null;
	private String TreeType = null;
	private String DataType = null;
	private String Datasource = null;
	private String TabId = null;
	private String TitleitemId = null;
	private String ParentitemId = null;
	private String SonitemId = null;
	private String Exportitem = null;
	private String Importitem = null;
	private String OrderColumn = null;
	private String OrderType = null;
	private String IconItem = null;
	private String StartIcon = null;
	private String EndIcon = null;
	private String SqlExtend = null;
	private String Target = null;
	private String TaskStatus = null;
	private String TargetType = null;
	private String TargetTask = null;
	private String TaskType = null;
	private String dataAuth = null;    //tree的数据权限配置

	/**
	 * The row must have at least 24 entries or an ArrayIndexOutOfBoundsException is thrown; index
	 * 21 is never read, index 22 fills TaskStatus and index 23 fills dataAuth. Entries are stored
	 * as given, so a null or empty cell stays null or empty.
	 */
	public TreeConfig(String[] row)
	{
		CtrlId = row[0];
		LevelNum = row[1];
		TreeType = row[2];
		DataType = row[3];
		Datasource = row[4];
		TabId = row[5];
		TitleitemId = row[6];
		ParentitemId = row[7];
		SonitemId = row[8];
		Exportitem = row[9];
		Importitem = row[10];
		OrderColumn = row[11];
		OrderType = row[12];
		IconItem = row[13];
		StartIcon = row[14];
		EndIcon = row[15];
		SqlExtend = row[16];
		Target = row[17];
		TargetType = row[18];
		TargetTask = row[19];
		TaskType = row[20];

		// TaskStatus comes from index 22, after TaskType at 20, even though its field is declared
		// between Target and TargetType.
		TaskStatus = row[22];
		dataAuth = row[23];
	}

	public String getCtrlId()
	{
		return this.CtrlId;
	}

	public String getDatasource()
	{
		return this.Datasource;
	}

	public String getDataType()
	{
		return this.DataType;
	}

	public String getEndIcon()
	{
		return this.EndIcon;
	}

	public String getExportitem()
	{
		return this.Exportitem;
	}

	public String getIconItem()
	{
		return this.IconItem;
	}

	public String getImportitem()
	{
		return this.Importitem;
	}

	public String getLevelNum()
	{
		return this.LevelNum;
	}

	public String getOrderColumn()
	{
		return this.OrderColumn;
	}

	public String getOrderType()
	{
		return this.OrderType;
	}

	public String getParentitemId()
	{
		return this.ParentitemId;
	}

	public String getSonitemId()
	{
		return this.SonitemId;
	}

	public String getSqlExtend()
	{
		return this.SqlExtend;
	}

	public String getStartIcon()
	{
		return this.StartIcon;
	}

	public String getTabId()
	{
		return this.TabId;
	}

	public String getTarget()
	{
		return this.Target;
	}

	public String getTaskStatus()
	{
		return this.TaskStatus;
	}

	public String getTargetTask()
	{
		return this.TargetTask;
	}

	public String getTargetType()
	{
		return this.TargetType;
	}

	public String getTaskType()
	{
		return this.TaskType;
	}

	public String getTitleitemId()
	{
		return this.TitleitemId;
	}

	public String getTreeType()
	{
		return this.TreeType;
	}
	
	/**
	 * Returns the value taken from row index 23, the last index the constructor reads.
	 */
	public String getDataAuth()
	{
		return this.dataAuth;
	}
}
