/*
 * Skips a source file: compile only logs the file name from the report and returns an empty
 * string, writing no target.
 */
package com.drariria.compile;

import com.drariria.Lanbeza;

import java.io.File;

/**
 * 跳过文件处理类
 *
 */
public class OmittedProcessor extends Processor {
	private Report rep = null;
	
	@Override
	void init(Lanbeza lanbeza, Report report){
		rep = report;
	}
	
	@Override
	String compile(File sourceFile,File targetFile) {
		rep.reportLog("跳过文件:"+rep.getFileName());
		return "";
	}
	
	@Override
	public String toString() {
		return "跳过文件";
	}
}
