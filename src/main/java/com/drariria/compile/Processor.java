package com.drariria.compile;

import com.drariria.Lanbeza;

import java.io.File;

/**
 * A processor is set up through init, cleared through reset before each file, and then turns one
 * source file into a target file through compile.
 */
public abstract class Processor {
	/**
	 * 初始化编译器
	 * @param lanbeza Jacper对象
	 * @param report 编译报告对象
	 */
	abstract void init(Lanbeza lanbeza, Report report);
	
	/**
	 * 编译一个源文件
	 * @param sourceFile 源文件名
	 * @param targetFile 目标文件名
	 */
	abstract String compile(File sourceFile, File targetFile);
	
	/** 
	 * 返回描述字符
	 * @return 将此处理类解释 
	 */
	public abstract String toString();
	
	/** Do reset before another compile. */
	void reset(){};
}
