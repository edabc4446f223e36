/*
 * Holds per-session paging state: the page SQL, its bind values, a connection name, the page size
 * and two maps that link row sequence numbers to primary-key values. reload runs the page query
 * for the page containing a given row and fills both maps.
 */
package com.drariria.ui.core.list;

import com.drariria.Connection;
import com.drariria.ui.core.utils.Param;

import java.util.HashMap;

/**
 * list列表一页数据内容对应的存储case。如果是一次性加载列表时，不需要使用该对象
 * 
 * 例如：实现快速跳转至特定页
 */
public class ListPageStore {
	int totalRecords = 0;
	int pageSize = 0;
	/**
	 * Maps each key value to its 1-based row sequence; SequenceToPMK below is the reverse view of
	 * the same pairs.
	 */
	HashMap<String, Integer> pmkToSequence = new HashMap<String, Integer>();
	HashMap<Integer, String> SequenceToPMK = new HashMap<Integer, String>();
	String[] params;
	String pageSQL;
	String conLocal;

	public int getTotalRecords() {
		return totalRecords;
	}

	public void setTotalRecords(int totalRecords) {
		this.totalRecords = totalRecords;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public HashMap<String, Integer> getPmkToSequence() {
		return pmkToSequence;
	}

	public void setPmkToSequence(HashMap<String, Integer> pmkToSequence) {
		this.pmkToSequence = pmkToSequence;
	}

	public HashMap<Integer, String> getSequenceToPMK() {
		return SequenceToPMK;
	}

	public void setSequenceToPMK(HashMap<Integer, String> sequenceToPMK) {
		SequenceToPMK = sequenceToPMK;
	}

	public String[] getParams() {
		return params;
	}

	public void setParams(String[] params) {
		this.params = params;
	}

	public String getPageSQL() {
		return pageSQL;
	}

	public void setPageSQL(String pageSQL) {
		this.pageSQL = pageSQL;
	}

	public String getConLocal() {
		return conLocal;
	}

	public void setConLocal(String conLocal) {
		this.conLocal = conLocal;
	}

	/*
	 * 重新加载start所在页的pmk列表，先除后乘得到该页的开始行
	 * 例如：start:22 pageSize:10 那么页为2，开始行为20
	 */
	public void reload(Param param, int start) {
		// Integer division truncates. With start 22 and pageSize 10, the page is 2 and startRow is
		// 20. A pageSize of 0 throws ArithmeticException.
		int step = start / pageSize;// 页
		int startRow = step * pageSize;// 页的开始行
		Connection con = param.getConnection(conLocal);
		String[][] pmks = con.get(pageSQL, params, startRow, pageSize);
		// Sequence numbers are 1-based, so in that example the rows get 21 to 30. Entries from
		// pages loaded earlier are kept, and a repeated key is overwritten.
		for (int i = 0; i < pmks.length; i++) {
			int page = startRow + i + 1;
			pmkToSequence.put(pmks[i][0], page);
			SequenceToPMK.put(page, pmks[i][0]);
		}
		con.close();
	}
}
