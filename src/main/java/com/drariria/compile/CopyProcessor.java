/*
 * Processor for the copy category: it writes each source file byte for byte to its target path.
 * Copy errors are sent to the report that init stored, and compile still returns normally.
 */
package com.drariria.compile;

import com.drariria.Lanbeza;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 *　jcpCopy
 */

public class CopyProcessor extends Processor {
    //报告类
    private Report rep = null;
    
    /**
     * 初始化
     * @param rp 执行报告
     */
    @Override
    void init(Lanbeza lanbeza,Report rp){
        rep = rp;
    }
    
    /**
     * 复制文件
     * @param sourceFile 源文件
     * @param targetFile 目标文件
     * @return 空字符串
     */
    @Override
    String compile(File sourceFile , File targetFile ){
    	try{
    		copyFile(sourceFile,targetFile);
    	}catch(Exception e){
    		rep.reportErr("复制单个文件操作出错",e);
    	}
        // An empty result tells Engine.core that no second category should run on this file.
        return "";
    }
    
    //复制单个文件
    private void copyFile(File oldfile , File newfile)throws Exception{
    	int byteread=0;
    	InputStream inStream =  new FileInputStream(oldfile);
    	FileOutputStream fs = new FileOutputStream(newfile);
    	byte[] buffer = new byte[1024] ;
    	// read returns -1 at end of stream; only the byteread bytes filled on each pass are
    	// written, so the last partial buffer adds no padding.
    	while ( (byteread = inStream.read(buffer)) != -1) {
    		fs.write(buffer, 0, byteread);
    	}
    	inStream.close() ; 
    	fs.close();
    }
    
    @Override
    public String toString(){
        return "拷贝文件类";
    }
}
