package com.evdedex.sql;

import java.io.IOException;
import java.sql.SQLException;

/**
 * SQL语句查询、封装接口
 */
public interface QueryTool {
	/**
	 * 未识别的数据类型
	 */
	public final static int OTHER = 0;
	/**
	 * 日期型数据
	 */
	public final static int DATE = 1;
	/**
	 * 文本/备注型数据, 视为字符串
	 */
	public final static int TEXT = 2;
	/**
	 * 图像/二进制数据, 视为EFile
	 */
	public final static int IMAGE = 3;
	/**
	 * 结构型数据
	 */
	public final static int STRUCT = 4;
	
    /**
     * 查询一行数据
     * @param ksql SQL语句
     * @return String[] 结果行
     */
    public String[] queryRow(String ksql) throws SQLException;
    
    /**
     * 查询一行数据
     * @param ksql SQL语句
     * @param param SQL中的参数列表
     * @return String[] 查询结果集行
     */
    public String[] queryRow(String ksql, String[] param) throws SQLException;
    
    /**
     * 执行ksql并取得查询结果集
     * @param ksql SQL 语句
     * @return String[][] 查询结果集
     */
    public String[][] query(String ksql) throws SQLException;
    
    /**
     * 执行ksql并取得查询结果集
     * @param ksql SQL语句
     * @param param SQL中的参数列表
     * @return String[][] 查询结果集
     */
    public String[][] query(String ksql, String[] param) throws SQLException;

    /**
     * 执行ksql并取得查询结果集
     * @param ksql SQL语句
     * @param param SQL中的参数列表
     * @param offset 结果集分页偏移值
     * @return String[][] 查询结果集
     */
    public String[][] query(String ksql, String[] param, int offset) throws SQLException;

    /**
     * 执行ksql并取得查询结果集
     * @param ksql SQL语句
     * @param param SQL中的参数列表
     * @param offset 结果集分页偏移值
     * @param count 结果集行数
     * @return String[][] 查询结果集
     */
    public String[][] query(String ksql, String[] param, int offset, int count) 
            throws SQLException;

    /**
     * 查询一行数据
     * @param ksql SQL语句
     * @param param SQL中的参数列表
     * @return Object[] 查询结果集行
     */
    public Object[] queryBinaryRow(String ksql, String[] param) throws SQLException, IOException;

    /**
     * 执行ksql并取得查询结果集
     * @param ksql SQL语句
     * @param param SQL中的参数列表
     * @return Object[][] 查询结果集
     */
    public Object[][] queryBinary(String ksql, String[] param) throws SQLException, IOException;

    /**
     * 执行ksql并取得查询结果集
     * @param ksql SQL语句
     * @param param SQL中的参数列表
     * @param offset 结果集分页偏移值
     * @return Object[][] 查询结果集
     */
    public Object[][] queryBinary(String ksql, String[] param, int offset) throws SQLException, IOException;

    /**
     * 执行ksql并取得查询结果集
     * @param ksql SQL语句
     * @param param SQL中的参数列表
     * @param offset 结果集分页偏移值
     * @param count 结果集行数
     * @return Object[][] 查询结果集
     */
    public Object[][] queryBinary(String ksql, String[] param, int offset, int count)
            throws SQLException, IOException;

    /**
     * 不返回查询结果 
     * @param ksql SQL语句 
     * @return int 返回查询或执行的影响行数
     */
    public int exec(String ksql) throws SQLException;
    
    /**
     * 不返回查询结果 
     * @param ksql SQL语句 
     * @param param 参数 
     * @return int 返回查询或执行的影响行数
     */
    public int exec(String ksql, String[] param) throws SQLException;
    
    /**
     * 返回SQL参数类型列表
     * @param ksql SQL 语句
     * @return int[]
     */
    public int[] getTypes(String ksql) throws SQLException;
    
    /**
     * 批量更新数据
     * @param ksql SQL 语句
     * @param values 参数列表
     * @return int[]
     */
    public int[] exec(String ksql, String[][] values) throws SQLException;
    
    /**
     * 执行包含LOB型数据的更新操作
     * @param ksql 操作语句
     * @param values 参数列表， 文本型数据采用String类型， 图像型数据采用EFile, 空数据采用null
     * @return int 影响行数
     * @exception SQLException 当操作过程中出错时
     * @exception IOException 当获取文件数据出错时
     */
    public int execLarge(String ksql, Object[] values) throws SQLException, IOException;

    /**
     * 解析SQL语句
     * @param ksql SQL 语句
     * @return 解析后的SQL语句
     */
    public String parseSql(String ksql);
}
