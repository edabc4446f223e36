/*
 * Holds a function code and its integer arguments, built either directly or from a function name
 * and a comma-separated argument string. Unknown names throw a KingleException.
 */
package com.tallelio.report;

import com.drariria.KingleException;
import com.drariria.util.Numbers;

public final class Method{

	public static final int IDENT =1;
	public static final int COUNT =2;
	public static final int SUM   =3;
	public static final int AVERAGE=4;
	public static final int MAX   =5;
	public static final int MIN   =6;
	public static final int CELL  =7;
	public static final int ENV   =8;
	public static final int PARAM =9;

	public final int method;
	public final int[] arg;

	public Method(final int method,final int[] arg){
		this.method=method;
		this.arg=arg;
	}

	/**
	 * Accepted names are ident, count, sum, avg, max, min, cell, env and param.
	 */
	public Method(final String method,String arg){
		if(method.equals("ident"))this.method=IDENT;
		else if(method.equals("count"))this.method=COUNT;
		else if(method.equals("sum"))this.method=SUM;
		else if(method.equals("avg"))this.method=AVERAGE;
		else if(method.equals("max"))this.method=MAX;
		else if(method.equals("min"))this.method=MIN;
		else if(method.equals("cell"))this.method=CELL;
		else if(method.equals("env"))this.method=ENV;
		else if(method.equals("param"))this.method=PARAM;
		else throw new KingleException("尚未支持此函数 : "+method);

		// Blank arguments give an empty array; otherwise each comma-separated piece goes to
		// Numbers.toInt without being trimmed itself, so "1,2" yields {1,2}.
		arg=arg.trim();
		if(arg.length()!=0){
			final String[] arr=arg.split(",");
			this.arg=new int[arr.length];
			for(int i=0;i<arr.length;i++)
				this.arg[i]=Numbers.toInt(arr[i]);
		}else this.arg=new int[0];
	}

	/**
	 * ENV and PARAM have no case here and print the default text.
	 */
	public String toString(){
		switch(method){
			case IDENT : return "$ident()";
			case COUNT : return "$count()";
			case SUM   : return "$sum()";
			case AVERAGE:return "$avg()";
			case MAX   : return "$max()";
			case MIN   : return "$min()";
			case CELL  : return "$cell()";
			default    : return "未扩展的函数";
		}
	}

}
