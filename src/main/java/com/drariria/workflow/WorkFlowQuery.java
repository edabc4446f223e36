/*
 * Static helper with row and total counters shared by all callers; get accepts a connection, SQL,
 * parameters, row count and ordering, and its body does nothing.
 */
package com.drariria.workflow;

import com.drariria.Connection;
import com.drariria.Lanbeza;

public class WorkFlowQuery {
	
	
	private static int Row_count = 0;      //行计数器
	private static int Table_size = 0;	//总行数
	
	
	public static final void get(Lanbeza lanbeza,Connection con,String sql,String[] param,int rowCount,String order_type,String order_column) {
				
	}
	
}
