/*
 * Static file helpers: a staleness check by modification time, line-by-line text writing and
 * reading, whole-file byte reads, recursive delete, and buffered stream copies. The read and write
 * helpers wrap any failure in the unchecked KingleException, passing the file's path. The copy
 * methods let IOException through but close both streams in every case.
 */
package com.drariria.util;

import com.drariria.KingleException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;

/**
 * 文件工具
 * 
 *
 */
public class Files{
	
	/**
	 * 系统临时目录
	 */
	public static final String TEMP_DIR = System.getProperty("java.io.tmpdir");
	
	/**
	 * 是否被更新了
	 * @param master 主文件
	 * @param other 可能被更新的文件
	 * @return boolean
	 */
	public final static boolean isUpdated(File master,File other)
	{
		// other is checked first, so a missing other counts as updated even when master is missing
		// too. Otherwise a missing master throws, and equal timestamps count as not updated.
		if(!other.exists()) return true;//是应该的.
		if(!master.exists()){	
			throw new KingleException("没有找到文件 "+master.getName(),master.toString());
		}else if(master.lastModified()>other.lastModified()){
			return true;
		}
		return false;
	}
	
	/**
	 * 写文件
	 * @param file File
	 * @param body 要输出的字符串
	 */
	public final static void writeString(File file,String [] body)
	{		
		try{
			// Creates any missing parent directories so the FileOutputStream can open the file.
			file.getAbsoluteFile().getParentFile().mkdirs();
			PrintWriter writer =
				new PrintWriter(new FileOutputStream(file));		
			for(int i=0;i<body.length;i++){
				// Null entries are replaced with "" in the caller's own array; the encoding
				// overload writes "" without changing the array.
				if(body[i]==null)
					body[i]="";
				writer.println(body[i]);									
			}
			writer.close();
		}catch(Exception e){
			throw new KingleException("写入文件出错了 "+file.getName(),e,file.toString());
		}
	}
	
	/**
	 * 按指定编码写文件
	 * @param file 文件路径
	 * @param body 要输出的字符串
	 * @param encoding 字符编码
	 */
	public final static void writeString(String file,String [] body,String encoding)
	{
		File f=new File(file);
		try{
			f.getAbsoluteFile().getParentFile().mkdirs();
			PrintWriter writer =
				new PrintWriter(new OutputStreamWriter(new FileOutputStream(f),encoding));
			for(int i=0;i<body.length;i++){
				writer.println(body[i]==null?"":body[i]);
			}
			writer.close();
		}catch(Exception e){
			throw new KingleException("写入文件出错了 "+f.getName(),e,file);
		}
	}
	
	/**
	 * 删除文件或整个目录
	 * @param file 文件或目录
	 */
	public final static void deleteTree(File file)
	{
		// listFiles returns null for a plain file, which ends the recursion; children are deleted
		// before their directory so that it is empty when its own delete runs.
		File[] sons=file.listFiles();
		if(sons!=null){
			for(int i=0;i<sons.length;i++){
				deleteTree(sons[i]);
			}
		}
		file.delete();
	}
	
	/**
	 * 读文件
	 * @param file 源文件
	 * @return String[]
	 */
	public final static String[] readString(File file)
	{
		String[] source =null;
		ArrayList<String> list=new ArrayList<String>();		
		try {
			String line=null;
			// UTF-8 is fixed here, and readLine drops line terminators, so each element holds one
			// line's text.
			BufferedReader in=new BufferedReader(
					new InputStreamReader(
							new FileInputStream(file), "UTF-8"));
			
			while((line=in.readLine())!=null)
			{
				list.add(line);
			}			
		
			in.close();
		}catch(Exception e){
			throw new KingleException("无法读取文件 "+file.getName(),e,file.toString());
		}			
		// An empty file gives a zero-length array, not null.
		source= new String[list.size()];		
		list.toArray(source);
		return source;		
	}
	
	/**
	 * 读文件
	 * @param file 源文件
	 * @param encoding 字符编码
	 * @return String[]
	 */
	public final static String[] readString(File file,String encoding)
	{
		String[] source =null;
		ArrayList<String> list=new ArrayList<String>();		
		try {
			String line=null;
			BufferedReader in=new BufferedReader(
					new InputStreamReader(
							new FileInputStream(file), encoding));
			while((line=in.readLine())!=null)
			{
				list.add(line);
			}			
			in.close();
		}catch(Exception e){
			throw new KingleException("无法读取文件 "+file.getName(),e,file.toString());
		}			
		source= new String[list.size()];		
		list.toArray(source);
		return source;
	}
	
	/**
	 * 读文件
	 * @param file
	 * @return byte[]
	 */
	public final static byte [] readByte(File file)
	{
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		try {
			FileInputStream in=new FileInputStream(file);
			byte [] buf=new byte[1024];
			int i=0;
			// Reads in 1 KB chunks until end of stream, holding the whole file in memory.
			while((i=in.read(buf))!=-1)
			{
				baos.write(buf,0,i);
			}
			in.close();
		}catch(Exception e){
			throw new KingleException("无法读取文件 "+file.getName(),e,file.toString());
		}
		return baos.toByteArray();
	}
	
	/**
	 * 创建到指定文件的文件输出流
	 * @param	file
	 * @return FileOutputStream
	 */
	public static final FileOutputStream createOutputStream(String file) {
			FileOutputStream out=null;
			try{
				 out = new FileOutputStream(file);
			}catch(IOException e){
				throw new KingleException("创建输出流失败.",e);
			}
			return out;
	}
	
	/**
	 * 拷贝输入流到输出流
	 * @param istream 输入
	 * @param ostream 输出
	 * @param bufSize 缓冲区大小
	 * @throws IOException
	 */
	public static final int copyRange(InputStream istream, OutputStream ostream,int bufSize) throws IOException {
		// Returns the number of bytes copied. Both streams are closed in finally, output first,
		// whether or not the copy succeeded, so callers must not reuse either. Errors from close
		// are swallowed, while read or write errors propagate.
		int count=0;
		try {
			byte[] buffer = new byte[bufSize];
			int len = 0;
			while ((len = istream.read(buffer)) != -1) {
				ostream.write(buffer, 0, len);
				count+=len;
			}
			return count;
		} finally {
			try {
				ostream.close(); // 关闭输入输出流
			} catch (Exception ex) {
			}
			try {
				istream.close();
			} catch (Exception ex) {
			}
		}
	}
	
	/**
	 * 拷贝字符输入流到字符输出流
	 * @param in 输入
	 * @param out 输出
	 * @param bufSize 缓冲区大小
	 * @throws IOException
	 */
	public static final int stringCopyRange(Reader in, Writer out,int bufSize) throws IOException {
		// Same contract as copyRange but counts chars, closing the Writer before the Reader.
		int count=0;
		try {
			char[] buffer = new char[bufSize];
			int len = 0;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				count+=len;
			}
			return count;
		} finally {
			try {
				out.close();
			} catch (Exception ex) {
			}
			try {
				in.close();
			} catch (Exception ex) {
			}
		}
	}
}
