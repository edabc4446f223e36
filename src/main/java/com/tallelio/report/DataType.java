/*
 * Converts between text values and comparable values; DEF keeps strings unchanged and maps null to
 * an empty string.
 */
package com.tallelio.report;

public interface DataType{

	public Comparable getMathValue(String val);
	public String getString(Comparable val);

	public static final DataType DEF=new DataType(){
			public Comparable getMathValue(String val){
				return val;
			}
			public String getString(Comparable val){
				if(val!=null) return val.toString();
				return "";
			}
			public String toString(){
				return "String";
			}
	};

}
