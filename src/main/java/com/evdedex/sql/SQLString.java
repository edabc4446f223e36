/*
 * Accumulates SQL text together with its positional parameter values in append order, and exposes
 * them separately or, through toString, as one readable string.
 */
package com.evdedex.sql;

import com.drariria.util.Search;

import java.util.ArrayList;

public final class SQLString {
	
	public void append(String sql){
		this.sql.append(sql);
	}
	
	public void append(String sql,String param){
		this.sql.append(sql);
		parameters.add(param);
	}
	
	public void append(String sql,String[] param){
		this.sql.append(sql);
		for(int i=0;i<param.length;i++){
			parameters.add(param[i]);
		}
	}
	
	public String getSQL(){
		return sql.toString();
	}

	private final StringBuilder sql;

	private final ArrayList<String> parameters;

	public SQLString() {
		sql = new StringBuilder();
		parameters = new ArrayList<String>();
	}

	/**
	 * Returns a new array, so callers cannot change the stored list through it.
	 */
	public String[] getParameters() {
		String[] re = new String[parameters.size()];
		this.parameters.toArray(re);
		return re;
	}

	/**
	 * Without parameters the raw text is returned; otherwise the pieces split at '?' are joined
	 * with parameters wrapped in single quotes, one after each piece except the last two.
	 */
	@Override
	public String toString() {
		if (parameters.size() == 0)
			return sql.toString();
		StringBuilder sql = new StringBuilder();
		String[] arr = Search.split(this.sql.toString(), '?');
		for (int i = 0; i < arr.length; i++) {
			sql.append(arr[i]);
			if (i < arr.length - 2) {
				sql.append('\'');
				sql.append(parameters.get(i));
				sql.append('\'');
			}
		}
		return sql.toString();
	}
}
