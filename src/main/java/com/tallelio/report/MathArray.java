/*
 * Computes aggregates over chosen rows of one column of a Comparable table. Each column is
 * converted to doubles on first use and cached: numbers by value, null as NaN, other values by
 * parsing their text with NaN as fallback.
 */
package com.tallelio.report;

import com.drariria.KingleException;
import com.drariria.util.Numbers;

public class MathArray{

	private final double[][] data;
	private final boolean[] init;
	private final Comparable[][] datas;
	private final int width;
	private final int height;

	/**
	 * Width comes from the first row, so datas needs at least one row.
	 */
	public MathArray(Comparable[][] datas){
		this.datas=datas;
		this.height=datas.length;
		this.width=datas[0].length;
		this.data=new double[height][width];
		this.init=new boolean[width];
	}

	private void init(final int id){
		if(init[id]) return;

		for(int i=0;i<height;i++){
			if(datas[i][id] instanceof Number)
				data[i][id]=((Number)datas[i][id]).doubleValue();
			else if(datas[i][id]==null)
				data[i][id]=Double.NaN;
			else
				data[i][id]=Numbers.toDouble(datas[i][id].toString(),Double.NaN);
		}
		init[id]=true;
	}

	public double sum(int id,int[] rows){
		init(id);
		double value=0;
		for(int i=0;i<rows.length;i++)
			value+=data[rows[i]][id];
		return value;
	}

	public double average(int id,int[] rows){
		// An empty row list gives 0/0, which is NaN.
		return sum(id,rows)/rows.length;
	}

	public double max(int id,int[] rows){
		init(id);

		// rows must be non-empty; a NaN after the first row never wins, since comparisons with NaN
		// are false.
		double value=data[rows[0]][id];
		for(int i=1;i<rows.length;i++){
			double d=data[rows[i]][id];
			if(value<d) value=d;
		}
		return value;
	}

	public double min(int id,int[] rows){
		init(id);

		double value=data[rows[0]][id];
		for(int i=1;i<rows.length;i++){
			double d=data[rows[i]][id];
			if(value>d) value=d;
		}
		return value;
	}

	/**
	 * COUNT ignores id; codes outside COUNT through MIN throw.
	 */
	public double math(int method,int id,int[] rows){
		switch(method){
			case Method.COUNT: return rows.length;
			case Method.SUM: return sum(id,rows);
			case Method.AVERAGE: return average(id,rows);
			case Method.MAX: return max(id,rows);
			case Method.MIN: return min(id,rows);
			default: throw new KingleException("尚未扩展该方法 : "+method);
		}
	}

}
