/*
 * Converts a .jcp source file into a JSP page. compile reads the file and passes its text to
 * jcp2Jsp, which strips comments, turns the imports into page directives and rewrites the jcp
 * output markers into JSP scriptlet markers. It then takes out doGet/doPost through dealGetPost,
 * turns each remaining member into a JSP declaration through dealFunc, and fills a page template.
 * prgType and prgMap carry state between these steps: dealGetPost chooses the page shape that
 * template reads, and prgMap collects the text for the template's ${...} placeholders. reset must
 * run before each compile, and init before anything reports.
 */
package com.drariria.compile;

import com.drariria.Lanbeza;
import com.drariria.util.Factory;
import com.drariria.util.Files;
import com.drariria.util.Search;
import com.drariria.util.Strings;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/** 源文件编译类 */
public class JcpProcessor extends Processor {
	/**
	 * Page shape chosen by dealGetPost and read by template: "none", "single" (one handler body
	 * inlined in the page) or "both" (doGet and doPost kept as declarations and dispatched by
	 * request method).
	 */
	private String prgType = null;
	/**
	 * Values for the template placeholders, keyed importLibs, content and function. It is null
	 * until reset runs, so a compile without reset fails on the first put and is reported as a
	 * conversion error.
	 */
	private Map<String, String> prgMap = null;
	private Report rep = null;
	/**
	 * When true, findFunction writes a per-line trace of brace depth and quote state to a fixed
	 * file.
	 */
	private boolean isDebug = false;


	/**
	 * Only the report is kept; the Lanbeza argument is ignored, so every method that reports needs
	 * init to run before it.
	 */
	@Override
	void init(Lanbeza lanbeza, Report report) {
		rep = report;
	}
	
	@Override
	String compile(File jcpFile, File jspFile) {
		if (!jcpFile.exists()) {
			rep.reportInfo( "源文件不存在");
			return "";
		}
		// The new name drops the target path's last three characters and appends "jsp", so
		// "web/a.jcp" becomes "web/a.jsp".
		String suffix = jspFile.getPath();
		// 取消扩展名,并加上新的扩展名
		jspFile = new File(suffix.substring(0, suffix.length() - 3) + "jsp");
		String[] contents;
		try {
			// 读入原文件内容
			contents = Files.readString(jcpFile);
			// 对内容进行转换
			String content = Strings.arrayJoin(contents, "\n");
			contents = null;
			content = jcp2Jsp(content);
			Files.writeString(jspFile, new String[] { content });
		} catch (Exception e) {
			// Any failure is reported here rather than thrown, and the method returns an empty
			// string in either case.
			rep.reportErr("文件转换错误", e);
		}
		return "";
	}
	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "编译jcp";
	}
	/** {@inheritDoc} */
	@Override
	void reset() {
		// Clears state from the previous file; "none" is the shape that stays when the source has
		// neither doGet nor doPost.
		prgType = "none";
		prgMap = Factory.newHashMap();

	}

	/**
	 * Turns literal page text into Java print statements. Backslashes, quotes, newlines, returns
	 * and tabs are escaped first. The text is then cut into chunks of about 500 characters, one
	 * lanbeza.print call per chunk, so 1,200 escaped characters give chunks of 500, 500 and 200.
	 */
	private String cleanStr(String str) {
		String retv = "";
		// 首先处理特殊字符
		str = str.replaceAll("\\\\", "\\\\\\\\");
		str = str.replaceAll("\"", "\\\\\"").replaceAll("\n", "\\\\n");
		str = str.replaceAll("\r", "\\\\r").replaceAll("\t", "\\\\t");
		int len = 500;
		while (str.length() > len) {

			// 根据规则避开转义符
			if (str.substring(len - 1, len).equals("\\")) {
				len++;
			}
			retv += "\tlanbeza.print(\"" + str.substring(0, len) + "\");\n";
			str = str.substring(len);
		}
		retv += "\tlanbeza.print(\"" + str + "\");\n";
		return retv;
	}

	private String delComment(String str) {
		str = str.replaceAll("//\\*", "// *");
		StringBuilder retval = new StringBuilder();
		int bPos = 0;
		while ((bPos = str.indexOf("/*")) != -1) {
			retval.append(str.substring(0, bPos));
			bPos = str.indexOf("*/", bPos + 2);

			// An unclosed block comment ends the block-comment pass.
			if (bPos == -1)
				break;
			str = str.substring(bPos + 2);
		}
		str = retval.append(str).toString();
		// 现在没有了块注释,去除行注释
		bPos = 0;
		retval = null;
		StringBuilder retv = new StringBuilder();
		int curPos = 0;
		String tempStr = "";
		int opos = 0;
		int quoteCount = 0;
		// For each "//", the part of its line before it is checked for quotes. An odd count of
		// unescaped quotes means the slashes are inside a string literal, so they are kept.
		while ((bPos = str.indexOf("//")) != -1) { // 如果找到行注释的位置
			retv.append(str.substring(0, bPos));
			curPos = str.lastIndexOf("\n", bPos);
			if (curPos == -1) {
				curPos = 0;
			}
			tempStr = str.substring(curPos, bPos);
			
			curPos = tempStr.indexOf("\"");
			if (curPos != -1) {
				curPos = 0;
				quoteCount = 0;
				while ((curPos = tempStr.indexOf("\"", curPos + 1)) != -1) {
					opos = 1;
					// A quote counts only if an even number of backslashes comes before it. opos
					// ends one past the run of backslashes, so one backslash gives opos 2
					// (escaped) and two give opos 3 (a real quote).
					if (tempStr.charAt(curPos - 1) == '\\') {
						while (curPos - opos > -1
								&& tempStr.charAt(curPos - opos) == '\\')
							opos++;
						if (opos % 2 == 1) {
							quoteCount++;
						}
					} else {
						quoteCount++;
					}
				}
				if (quoteCount % 2 == 1) {
					retv.append("//");
					str = str.substring(bPos + 2);
					continue;
				}
			}
			// A real comment is cut up to its newline but not including it, so line structure
			// survives. A comment on the last line drops the rest of the text.
			bPos = str.indexOf("\n", bPos);
			if (bPos == -1) {
				str = "";
				break;
			}
			str = str.substring(bPos);
		}
		return retv.append(str).toString();
	}

	/**
	 * 查找以此{开始函数大括号结束位置
	 * 
	 * @param func
	 *            已去除注释的函数体字串
	 * @return 从 n < func.length() 返回Function的终点,否则返回-1
	 */
	private int findFunction(String func) {
		// Counts brace depth from the first '{', ignoring braces inside double-quoted strings, and
		// returns the index of the brace that brings the depth back to zero, relative to func. For
		// "f(){a{b}}" the opening brace is at 3 and the match at 8, so 8 is returned.
		try {
			FileOutputStream fs = null;
			if (isDebug)
				fs = new FileOutputStream("c:\\b.txt");
			char ca = '{';
			int len = func.length();
			boolean quated = false;
			int pos = func.indexOf(ca);
			if (pos == -1) {
				rep.reportErr("find Function error");
				return -1;
			}
			int stacks = 1;
			int row = 1;
			int lineStart = 0;
			while ((++pos) < len) {
				ca = func.charAt(pos);
				if (ca == '\n') {
					if (isDebug)
						fs.write((row++ + ":" + stacks + ":" + quated + "\t" + func
								.substring(lineStart, pos + 1)).getBytes());
					lineStart = pos + 1;
					// A string never runs past a line end, so quote state is reset at each
					// newline.
					if (quated) {
						quated = !quated;
					}
				} else if (!quated || ca == '\"') {
					if (ca == '\"') {
						if (func.charAt(pos - 1) == '\\') {
							int opos = 1;
							while (pos - opos > -1
									&& func.charAt(pos - opos) == '\\')
								opos++;
							if (opos % 2 == 1) {
								quated = !quated;
							}
						} else {
							quated = !quated;
						}
					} else if (ca == '{')
						stacks++;
					else if (ca == '}') {
						stacks--;
						if (stacks == 0) {
							return pos;
						}
					}
				}
			}
			if (isDebug) {
				fs.close();
			}
		} catch (Exception e) {
			rep.reportErr("查找函数错误", e);
		}
		return -1;
	}

	private String dealGetPost(String content, int posGet, int posPost) {
		// posGet and posPost are the first indexes of "doGet" and "doPost". With neither present,
		// content and prgType are left as they are.
		if (posGet == -1 && posPost == -1)
			return content;
		prgType = "single";
		// 处理doGet
		int getEnd = 0;
		int postEnd = 0;
		int getBegin = 0;
		int postBegin = 0;
		int canDelDoPost = 0;
		int canDelDoGet = 0;
		if (posGet != -1) {
			getBegin = content.lastIndexOf("p", posGet);// 查找doget的起始位置
			// If no 'p' lies within 20 characters before the first "doGet", that occurrence is not
			// taken as the declaration. The next "doGet" and the "public" before it are used
			// instead.
			if (getBegin == -1 || posGet - getBegin > 20) {// 去查找第一个doGet
				posGet = content.indexOf("doGet", posGet + 5);
				if (posGet == -1) {
					rep.reportErr("doGet函数语法错误,程序暂时无法处理");
					return "";
				}
				getBegin = content.lastIndexOf("public", posGet);
				if (getBegin == -1) {
					rep.reportErr("程序中有多个doGet,程序暂时无法处理");
					return "";
				}
			}
			int cp = findFunction(content.substring(posGet));// 从doget位置开始查找
			if (cp < 1) {
				rep.reportErr("GET方法错误,括号未闭合");
				return "";
			}
			// getEnd is the absolute index of the method's closing brace. A match under 150
			// characters from the name marks the method as short.
			getEnd = posGet + cp;
			if (cp != 0 && cp < 150) {
				canDelDoGet = cp;// 暂时决定删除在150字以内的doget方法
			}
		}
		if (posPost != -1) {
			postBegin = content.lastIndexOf("public", posPost);// 查找dopost的起始位置
			if (postBegin == -1 || posPost - postBegin > 20) {// 去查找第一个doPost
				posPost = content.indexOf("doPost", posPost + 5);
				if (posPost == -1) {
					rep.reportErr("doPost函数语法错误,程序暂时无法处理");
					return "";
				}
				postBegin = content.lastIndexOf("public", posPost);
				if (postBegin == -1) {
					rep.reportErr("程序中有多个doPost,程序暂时无法处理");
					return "";
				}
			}
			int cp = findFunction(content.substring(posPost));
			if (cp < 1) {
				rep.reportErr("POST方法错误,括号未闭合");
				return "";
			}
			postEnd = posPost + cp;
			if (cp != 0 && cp < 150) {
				canDelDoPost = cp;// 决定删除在150字以内的doPost方法
			}
		}
		// ------------------------------------------------------------
		// 当有两种方法,且只有一个很短(小于150)时,删去短(等同于空)方法
		if (posPost != -1 && posGet != -1) {
			// Only one short method is ever cut. When both methods are short, neither is cut and
			// the page is built as "both".
			if (canDelDoPost == 0 || canDelDoGet == 0) {
				if (canDelDoPost > 0) {
					rep.reportWarn("doPost太短,直接删除:", content.substring(postBegin,
							postEnd + 1));					
					content = content.substring(0, postBegin)
							+ content.substring(postEnd + 1);
					// Cutting the earlier method shifts the later one left by the removed length:
					// a doPost spanning 10..109 ahead of doGet moves getBegin and getEnd down by
					// 100.
					if(posPost<posGet){
					canDelDoPost = postEnd - postBegin + 1;
					getEnd -= canDelDoPost;
					getBegin -=canDelDoPost;
					}
					posPost = -1;
				} else if (canDelDoGet > 0) {
					rep.reportWarn("doget太短,直接删除:<br>", content.substring(getBegin,
							getEnd + 1));					
					content = content.substring(0, getBegin)
							+ content.substring(getEnd + 1);
					if(posGet<posPost){
						canDelDoGet = getEnd - getBegin + 1;
						postEnd -= canDelDoGet;
						postBegin -=canDelDoGet;
					}
					posGet = -1;
				}
			}
		}
		// 选出处理方法从文件中移除Get,Post方法
		if (posPost != -1 && posGet != -1) {
			prgType = "both";
		} else if (posPost != -1) {
			// With one method left, its body becomes the inlined ${content}: the text between the
			// first '{' after its start and its closing brace. The whole method is then cut from
			// the class text.
			prgMap.put("content", content.substring(content.indexOf("{",
					postBegin) + 1, postEnd));
			content = content.substring(0, postBegin)
					+ content.substring(postEnd + 1);
		} else if (posGet != -1) {
			prgMap.put("content", content.substring(content.indexOf("{",
					getBegin) + 1, getEnd));
			content = content.substring(0, getBegin)
					+ content.substring(getEnd + 1);
		} else {
			prgType = "none";
		}
		// The trailing space means a successful result is never empty; jcp2Jsp treats an empty
		// result as failure.
		return content + " ";
	}

	/**
	 * Builds the page text for the chosen shape, then fills ${importLibs}, ${content} and
	 * ${function} from prgMap. Each shape wraps the handler in the same try/catch/finally, which
	 * reports errors through the Lanbeza writer and calls finish.
	 */
	private String template() {
		String template = "";
		if (prgType.equals("single")) {
			template = "<%@ page language = \"java\" contentType = \"text/html;charset =GB2312\"%>\n"
					+ "<%@ page import = \"com.drariria.core.lanbeza.LanbezaContext\"%>\n"
					+ "<%@ page import = \"com.drariria.util.Strings\"%>\n"
					+ "<%@ page import = \"java.io.PrintWriter\"%>\n"
					+ "<%@ page import = \"com.drariria.*\"%>\n"
					+ "${importLibs}\n"
					+ "<%! private LanbezaContext context = null;%>\n"
					+ "<%\n\n"
					+ "Lanbeza lanbeza = null;\n"
					+ "request.setCharacterEncoding(\"UTF-8\");\n "
					+ "response.setContentType(\"text/html;charset=UTF-8\");"
					+ "\n"
					+ "response.setHeader(\"Content-Language\",\"zh-CN\");"
					+ "\n\n"
					+ "try{\n"
					+ "\tlanbeza = new Lanbeza(request,response);\n"
					+ "\t${content}\n"
					+ "}catch(KingleException e){\n"
					+ "\te.printError(lanbeza.getWriter());\n"
					+ "}catch(Throwable t){\n"
					+ "\tKingleException.printError(\"无法预知的错误\",t.getMessage(),t,lanbeza.getWriter());\n"
					+ "}finally{\n" + "\ttry{\n" + "\t\tlanbeza.finish();\t"
					+ "\t\t\n\t}catch(Throwable t){\n"
					+ "\t\tKingleException.printError(\"无法预知的错误\",t.getMessage(),t,lanbeza.getWriter());\n"
					+ "\t}\n" + "}\n\n" + "if(lanbeza.checkError()){\n"
					+ "\tKingleException.printError(Strings.arrayJoin(lanbeza.getError(),\"<br>\"),null,null,lanbeza.getWriter());\n"
					+ "}\n" + "%>\n" + "${function}";
		} else if (prgType.equals("both")) {

			// GET and HEAD both go to doGet. Any method other than these and POST runs neither
			// handler.
			String tstr = "String method = request.getMethod();\n"
					+ "if(method.equals(\"GET\") || method.equals(\"HEAD\"))\n"						
					+ "doGet(lanbeza);\n"
					+ "else if(method.equals(\"POST\"))\n"
					+ "doPost(lanbeza);\n";
			template = "<%@ page language = \"java\" contentType = \"text/html;charset =GB2312\"%>\n"
					+ "<%@ page import = \"com.drariria.core.lanbeza.LanbezaContext\"%>\n"
					+ "<%@ page import = \"com.drariria.util.Strings\"%>\n"
					+ "<%@ page import = \"java.io.PrintWriter\"%>\n"
					+ "<%@ page import = \"com.drariria.*\"%>\n"
					+ "${importLibs}\n"					
					+ "<%! private LanbezaContext context = null;%>\n"
					+ "<%\n\n"
					+ "Lanbeza lanbeza = null;\n"
					+ "request.setCharacterEncoding(\"UTF-8\");\n "
					+ "response.setContentType(\"text/html;charset=UTF-8\");"
					+ "\n"
					+ "response.setHeader(\"Content-Language\",\"zh-CN\");"
					+ "\n\n"					
					+ "try{\n"
					+ "\tlanbeza = new Lanbeza(request,response);\n"
					+ "\t"
					+ tstr
					+ "\n"
					+ "}catch(KingleException e){\n"
					+ "\te.printError(lanbeza.getWriter());\n"
					+ "}catch(Throwable t){\n"
					+ "\tKingleException.printError(\"无法预知的错误\",t.getMessage(),t,lanbeza.getWriter());\n"
					+ "}finally{\n" + "\ttry{\n" + "\t\tlanbeza.finish();\t"
					+ "\t\t\n\t}catch(Throwable t){\n"
					+ "\t\tKingleException.printError(\"无法预知的错误\",t.getMessage(),t,lanbeza.getWriter());\n"
					+ "\t}\n" + "}\n\n" + "if(lanbeza.checkError()){\n"
					+ "\tKingleException.printError(Strings.arrayJoin(lanbeza.getError(),\"<br>\"),null,null,lanbeza.getWriter());\n"
					+ "}\n" + "%>\n" + "${function}";
		} else if (prgType.equals("none")) {
			// With no doGet or doPost, the dispatch is chosen by plain substring checks on the
			// whole declaration text. filePost handles multipart requests and XMLPost handles
			// POSTs carrying the _XMLSTRING_ parameter. If only "service" appears, no dispatch
			// code is added.
			String funcStr = prgMap.get("function");
			String tstr = "";			
			boolean isFilePost = (funcStr.indexOf("filePost") != -1);
			boolean isXMLPost = (funcStr.indexOf("XMLPost") != -1);
			if (isFilePost && isXMLPost) {
				tstr = "\nString method = request.getMethod();\n"
				+"String contentType =request.getContentType();\n"
				+"boolean xml = ( \"POST\".equals(method) && "
				+"request.getParameter(\"_XMLSTRING_\")!=null);\n"
				+"if(contentType != null && contentType.startsWith(\"multipart/form-data;\")){\n"
				+"\tLanbezaFile jf =  new LanbezaFile(request,response);\n"
				+"\tlanbeza = jf;\n"
				+"\tfilePost(jf);\n"
				+"}else if(xml && method.equals(\"POST\")){\n"
				+"\tLanbezaXML  jx= new LanbezaXML(request,response,xml);\n"
				+"\tlanbeza = jx;\n"
				+"\tXMLPost(jx);\n"
				+"}else{\n"
				+"\tlanbeza.setError(\"服务器不支持此种请求! \"+method);\n"
				+"}\n\n";
			}else if(isFilePost){
				tstr = "\nString method = request.getMethod();\n"
					+"String contentType =request.getContentType();\n"
					+"boolean xml = ( \"POST\".equals(method) && "
					+"request.getParameter(\"_XMLSTRING_\")!=null);\n"
					+"if(contentType != null && contentType.startsWith(\"multipart/form-data;\")){\n"
					+"\tLanbezaFile jf =  new LanbezaFile(request,response);\n"
					+"\tlanbeza = jf;\n"
					+"\tfilePost(jf);\n"
					+"}else{\n"					
					+"\tlanbeza.setError(\"服务器不支持此种请求! \"+method);\n"
					+"}\n\n";
			}else if(isXMLPost){
				tstr = "\nString method = request.getMethod();\n"
					+"String contentType =request.getContentType();\n"
					+"boolean xml = ( \"POST\".equals(method) && "
					+"request.getParameter(\"_XMLSTRING_\")!=null);\n"
					+"if(xml && method.equals(\"POST\")){\n"
					+"\tLanbezaXML  jx= new LanbezaXML(request,response,xml);\n"	
					+"\tlanbeza = jx;\n"
					+"\tXMLPost(jx);\n}"
					+"else{\n"
					+"\tlanbeza.setError(\"服务器不支持此种请求! \"+method);\n"
					+"}";
			} else if (funcStr.indexOf("service") != -1) {
				tstr = "";				
			} else {
				// No usable entry point was found, so the error is reported and a bare page is
				// returned without placeholder filling.
				rep.reportErr("无可用方法");
				return "<html></html>";
			}
			template = "<%@ page language = \"java\" contentType = \"text/html;charset =GB2312\"%>\n"
					+ "<%@ page import = \"com.drariria.core.lanbeza.LanbezaContext\"%>\n"
					+ "<%@ page import = \"com.drariria.util.Strings\"%>\n"
					+ "<%@ page import = \"java.io.PrintWriter\"%>\n"
					+ "<%@ page import = \"com.drariria.*\"%>\n"
					+ "${importLibs}\n"					
					+ "<%! private LanbezaContext context = null;%>\n"
					+ "<%\n\n"
					+ "Lanbeza lanbeza = null;\n"
					+ "request.setCharacterEncoding(\"UTF-8\");\n "
					+ "response.setContentType(\"text/html;charset=UTF-8\");"
					+ "\n"
					+ "response.setHeader(\"Content-Language\",\"zh-CN\");"
					+ "\n\n"					
					+ "try{\n"
					+ "\tlanbeza = new Lanbeza(request,response);\n"
					+ "\t"
					+ tstr
					+ "\n"
					+ "}catch(KingleException e){\n"
					+ "\te.printError(lanbeza.getWriter());\n"
					+ "}catch(Throwable t){\n"
					+ "\tKingleException.printError(\"无法预知的错误\",t.getMessage(),t,lanbeza.getWriter());\n"
					+ "}finally{\n" + "\ttry{\n" + "\t\tlanbeza.finish();\t"
					+ "\t\t\n\t}catch(Throwable t){\n"
					+ "\t\tKingleException.printError(\"无法预知的错误\",t.getMessage(),t,lanbeza.getWriter());\n"
					+ "\t}\n" + "}\n\n" + "if(lanbeza.checkError()){\n"
					+ "\tKingleException.printError(Strings.arrayJoin(lanbeza.getError(),\"<br>\"),null,null,lanbeza.getWriter());\n"
					+ "}\n" + "%>\n" + "${function}";
		}
		try {
			// A failed substitution is reported, and the template is returned as it stood.
			template = Search.replaceKey(template, "${", "}", prgMap);
		} catch (Exception e) {
			rep.reportErr("模板替换错误", e);
		}
		return template;
	}

	/**
	 * 函数转换
	 */
	private String dealFunc(String content) {
		// Finishes the JSP declarations that jcp2Jsp opened at each "<%!". A declaration with no
		// '(' or no '{' on its first line is a field and gets "%>" at the end of that line.
		// Otherwise the function body, found with findFunction, has its literal text and
		// expressions turned into print calls and is closed with "}%>".
		int fucPos = 0;
		int fEnd = 0;
		int curPosBegin = 0;
		int curPosEnd = 0;
		String midStr = "";
		String tempStr = "";
		int tempInt = 0;
		String fname = "";
		int fBegin = 0;
		int fucCount = 0;
		// At most 50 declarations are handled. After the 50th, fucCount++ < 50 sees 50 and leaves
		// fucCount at 51, which trips the error below even when no further declaration exists.
		while ((fucCount++ < 50)
				&& (fucPos = content.indexOf("<%!", fucPos + 1)) != -1) {
			tempInt = content.indexOf("\n", fucPos);
			midStr = content.substring(fucPos, tempInt);
			if ((curPosEnd = midStr.indexOf("(")) == -1
					|| (fBegin = midStr.indexOf("{")) == -1) {
				content = content.substring(0, tempInt) + "%>"
						+ content.substring(tempInt);
				continue;
			}
			fname = midStr.substring(midStr.lastIndexOf(" ", curPosEnd) + 1,
					curPosEnd);
			fEnd = findFunction(content.substring(fucPos));
			if (fEnd < 1) {
				rep.reportErr("函数" + fname + "未闭合");
				return "";
			}
			// fBegin becomes the absolute index just past the body's opening brace. midStr is the
			// body up to the closing brace, not including it.
			fBegin += fucPos + 1;
			midStr = content.substring(fBegin, (fucPos + fEnd));
			// Inside a function body, literal text between "%>" and "<%" becomes lanbeza.print
			// calls, and an "<%=" expression becomes lanbeza.print(expr).
			while ((curPosBegin = midStr.indexOf("%>")) != -1
					&& curPosEnd != -1) {
				// The loop ends once the last "%>" has no "<%" after it, which sets curPosEnd to
				// -1. For the body "a%>hi<%=x%>bye<%b", "hi" is printed, then print(x), and the
				// text resumes at "%>bye", so "bye" is printed next.
				curPosEnd = midStr.indexOf("<%", curPosBegin);
				if (curPosEnd == -1) { // 最后一个%>了--转为'print'
					midStr = midStr.substring(0, curPosBegin)
							+ cleanStr(midStr.substring(curPosBegin + 2));
					continue;
				}
				if (midStr.substring((curPosEnd + 2), (curPosEnd + 3)).equals(
						"=")) {
					tempInt = midStr.indexOf("%>", (curPosEnd + 2));
					tempStr = cleanStr(midStr.substring(curPosBegin + 2,
							curPosEnd))
							+ "\n\tlanbeza.print("
							+ midStr.substring((curPosEnd + 3), tempInt)
							+ ");\n";
					// Setting curPosEnd two before the expression's "%>" makes the remaining text
					// start at that "%>", which the next pass reads as the start of more literal
					// text.
					curPosEnd = tempInt - 2;
				} else {
					tempStr = (cleanStr(midStr.substring(curPosBegin + 2,
							curPosEnd)));
				}
				midStr = midStr.substring(0, curPosBegin) + tempStr
						+ midStr.substring((curPosEnd + 2));
			}
			// The rebuilt function ends with "\n}%>\n", which closes both the body and the
			// declaration.
			content = content.substring(0, fBegin) + midStr
					+ "\n}%>\n" + content.substring((fucPos + fEnd + 1));
		}
		if (fucCount == 51) {
			rep.reportErr("编译"	+ fname
							+ "中:侦测出此程序全局变量与函数数大于50,可能是原程序未知错误,放弃编译");
			return "  ";
		} else
			return content;
	}

	private String jcp2Jsp(String content) {
		content = delComment(content);
		// 处理类,组成import 语句
		String tempStr = "";
		int pos = content.indexOf("@class");
		if (pos == -1) {
			rep.reportErr("jcp原文件错误,无类定义");
			return "<html></html>";
		}
		// Every "import ...;" before the class marker becomes a page import directive in
		// ${importLibs}.
		String[] key = Search.getKeys(content.substring(0, pos), "import ", ";");
		for (int i = 0; i < key.length; i++) {
			tempStr += "<%@ page import = \"" + key[i] + "\"%>\n";
		}
		prgMap.put("importLibs", tempStr);
		// Keeps only the class body: the text after the first '{' that follows the marker, up to
		// the last '}'.
		content = content.substring((content.indexOf("{", (pos + 2)) + 1));
		pos = content.lastIndexOf("}");
		if (pos != -1)
			content = content.substring(0, pos);
		// 将jcp的标记转换为jsp的标记
		content = content.replaceAll("%>", "% >");
		// The order of these replacements matters. A real "%>" was already broken up, and "<?"
		// ends the scriptlet. "?>;" resumes it and must be replaced before a bare "?>", which
		// opens an expression closed by the next "<?". So "<?Hi ?>name<?!?>;" becomes "%>Hi
		// <%=name%>!<%", and an empty "<%=%>" left by adjacent blocks is removed.
		content = content.replaceAll("<\\?", "%>");
		content = content.replaceAll("\\?\\>\\;", "<%");
		content = content.replaceAll("\\?>", "<%=");
		content = content.replaceAll("<%=%>", "");
		content = content.replaceAll("\\sHttpSession\\s",
				" com.drariria.dict.HttpSession ");
		content = content.replaceAll("\\.jcp", ".jsp");
		// An empty result means a doGet/doPost error was already reported.
		content = dealGetPost(content, content.indexOf("doGet"), content.indexOf("doPost"));
		if (content.equals(""))
			return content;
		// Each private, public and protected keyword starts a new "<%!" declaration on its own
		// line, and public itself is dropped. dealFunc then closes each declaration.
		content = content
				.replaceAll("private\\s+", "\n<%!private ");
		content = content.replaceAll("public\\s+", "\n<%!");
		content = content.replaceAll("protected\\s+", "\n<%!protected ");
		prgMap.put("function", dealFunc(content));
		return template();
	}
}
