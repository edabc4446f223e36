/*
 * Builds an editable dictionary for JCP pages. load scans .jcp files for lanbeza.trans("...")
 * literals and makes each literal a key of referenceTable, taking its value from the existing
 * locale properties file; fileTable records the name of the first file where the literal was
 * found. Names are given as sysDir:name. A name containing sys selects both the scanned folders
 * (the sysPaths subfolders of path) and the file path/lang/<locale>.properties. Any other name is
 * scanned and stored under path/usr/<sysDir>. create and update change referenceTable and rewrite
 * the whole properties file with writeBack.
 */
package com.drariria.i18n.develop.dict;

import com.drariria.Err;
import com.drariria.i18n.I18n;
import com.drariria.i18n.runtime.I18nUtils;
import com.drariria.i18n.runtime.dict.JcpDictionary;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.Files;
import com.drariria.util.Log;
import com.drariria.util.Search;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;

/**
 * 提供更新国际化字典<br/>
 * 源文件格式: JCP<br/>
 * 语言文件格式: properties
 *
 */
public class UpdatableJcpDictionary extends JcpDictionary  implements Updatable {
	
	/**
	 * These are the subfolders of path that are scanned when the name contains sys. A folder
	 * listed twice yields no duplicate keys, because load skips literals it has already seen.
	 */
	String[] sysPaths = new String[] { "login", "dev", "system", "etc", "home",
			"lib", "login", "mobile", "utils" };// sys模块下需要搜索JCP的目录
	
	protected String sysDir; // 模块目录名称
	
	
	/**
	 * Splits the name at its first colon, so "crm:usr.crm" gives sysDir crm and name usr.crm. A
	 * name without a colon makes substring(0, -1) throw StringIndexOutOfBoundsException.
	 */
	public UpdatableJcpDictionary(String locale, String name) {
		super(locale, name);
		this.sysDir = name.substring(0, name.indexOf(":"));
		this.name = name.substring(name.indexOf(":") + 1,name.length());
	}
	
	/**
	 * 从jcp目录中查找所有翻译词条，已有的译文从本地化文件中获取
	 */
	public void load(Param param) {
		Properties transProp = new Properties();
		// Returns at once if already loaded, so a second call keeps in-memory edits. The saved
		// translations in transProp are used only to seed values during the scan.
		if (loaded) {
			return;
		}
		File prop = getFile();
		InputStreamReader isr = null;
		if (prop.exists()) {
			try {
				isr = new InputStreamReader(new FileInputStream(prop),
						"UTF-8");
				transProp.load(isr);// 使用properties的load方法读入已有译文
			} catch (Exception e) {
				// A failed read is logged and reported, so no key is treated as untranslated.
				Log.error("JCP国际化字典[" + this.getName() + "]载入错误。");
				throw new Err(Err.DEFINED_ERROR, "国际化字典[{0}]读写错误",
						new String[] { getName() }, "需要检查当前用于是否对国际化字典目录有写权限");
			} finally {
				try {
					if(isr != null){
						isr.close();
					}
				} catch (IOException e1) {
				}
			}
		}
		// Set before scanning; an exception during the scan resets it.
		loaded = true;
		// transSet makes the first occurrence of a literal win: its value and file name are set
		// once, and later occurrences are ignored. Saved entries whose keys appear in no scanned
		// file are not copied, so the next writeBack leaves them out of the file.
		HashSet<String> transSet = new HashSet<>();
		referenceTable = new Properties();
		fileTable = new Properties();
		try {
			if (name.indexOf("sys") > -1) {

				for (int i = 0; i < sysPaths.length; i++) {// 搜索各sys文件夹下的Jcp
					ArrayList<String> jcpFiles = new ArrayList<>();
					String jcpPath = path + File.separator + sysPaths[i];
					jcpFiles = I18nUtils.findFileEndWith(jcpFiles, ".jcp",jcpPath);// 搜索所有包括本级目录以及下面的Jcp文件
					// The loop variable hides the path field, so inside this loop path is the .jcp
					// file and not the dictionary root.
					for (String path : jcpFiles) {
						File jcpFile = new File(path);
						String[] lines = Files.readString(jcpFile, "UTF-8");
						for (int m = 0; m < lines.length; m++) {
							String line = lines[m];// 获取每行JCP文件，判断是否包含转换语言的字符串
							int li = line.indexOf("lanbeza.trans(");
							if (li != -1) {
								// Only literals written exactly as lanbeza.trans("...") on one line
								// are collected.
								String[] textArr = Search.getNormalKeys(line,"lanbeza.trans(\"", "\")");
								if (textArr != null && textArr.length > 0) {
									for(int k = 0;k<textArr.length;k++){//搜索所有的对JCP文件中的trans方法，综合后塞入关联表和翻译表
										if(!transSet.contains(textArr[k])){
											transSet.add(textArr[k]);//用于解决过滤相同的词条，覆盖对应的关系表
											if(!transProp.containsKey(textArr[k])){
												// An untranslated key is stored with a single space
												// as its value.
												referenceTable.put(textArr[k]," ");
											}else{
												referenceTable.put(textArr[k],transProp.get(textArr[k]).toString());
											}
											fileTable.put(textArr[k],jcpFile.getName());
										}
									}
								}
							}
						}
					}
				}
			} else {// 模块非sys下的

				// For example, sysDir crm scans path/usr/crm and the folders below it for .jcp
				// files.
				String jcpPath = path + File.separator + "usr" + File.separator
						+ sysDir;
				ArrayList<String> jcpFiles = new ArrayList<>();
				jcpFiles = I18nUtils.findFileEndWith(jcpFiles, ".jcp", jcpPath);
				for (String path : jcpFiles) {
					File jcpFile = new File(path);
					String[] lines = Files.readString(jcpFile, "UTF-8");
					for (int m = 0; m < lines.length; m++) {
						String line = lines[m];// 获取每行JCP文件，判断是否包含转换语言的字符串
						int li = line.indexOf("lanbeza.trans(");
						if (li != -1) {
							// As in the sys branch, a line without a matching call is skipped.
							String[] textArr = Search.getNormalKeys(line,"lanbeza.trans(\"", "\")");
							for(int k = 0;textArr != null && k<textArr.length;k++){//搜索所有的对JCP文件中的trans方法，综合后塞入关联表和翻译表
								if(!transSet.contains(textArr[k])){
									transSet.add(textArr[k]);//用于解决过滤相同的词条，覆盖对应的关系表
									if(!transProp.containsKey(textArr[k])){
										referenceTable.put(textArr[k]," ");
									}else{
										referenceTable.put(textArr[k],transProp.get(textArr[k]).toString());
									}
									fileTable.put(textArr[k],jcpFile.getName());
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any scan failure clears the loaded flag and is reported to the caller.
			e.printStackTrace();
			loaded = false;
			throw new Err(Err.DEFINED_ERROR, "国际化字典[{0}]读写错误",
					new String[] { getName() }, "需要检查当前用于是否对国际化字典目录有写权限");
		}
	}

	
	/**
	 * Uses the same row layout as the Java dictionary: index 1 is the key and index 2 the value.
	 * No scan runs and fileTable is left as it was. Because loaded is set after writing, a later
	 * load returns without rescanning.
	 */
	public void create(Param param, String[][] content) {
		// 创建国际化字典
		referenceTable = new Properties();
		if (content != null) {
			for (String[] r : content) {
				referenceTable.put(r[1], r[2]);
			}
		}
		try {
			File file = getFile();
			file.getParentFile().mkdirs();
			writeBack(file);
		} catch (IOException e) {
			throw new Err(Err.DEFINED_ERROR, "国际化字典[{0}]读写错误",
					new String[] { getName() }, "需要检查当前用于是否对国际化字典目录有写权限");
		}
		loaded = true;
	}
	
	
	/**
	 * 把国际化字典写回文件。
	 * 
	 * @param file
	 *            国际化字典文件。
	 * @throws IOException
	 */
	protected void writeBack(File file) throws IOException {
		Writer fw = I18nUtils.getUTF8Writer(file);
		try {
			// No header comment is passed, so only the timestamp line that Properties.store writes
			// comes before the entries.
			referenceTable.store(fw, null);
		} finally {
			if (fw != null) {
				fw.close();
			}
		}
	}


	protected File getFile() {
		String p = "";
		// The test matches sys anywhere in the name, so a name such as usr.mysys also takes this
		// branch.
		if (name.indexOf("sys") > -1) {// 查找JCP目录下的
			p = path + File.separator + "lang" + File.separator + locale
			+ ".properties";
		} else {
			p = path 
			+ File.separator
			+ "usr"
			+ File.separator
			+ sysDir
			+ File.separator
			+ "lang"
			+ File.separator
			+ locale
			+ ".properties";
		}
		return new File(p);
	}

	public void destroy(Param param) {
		// The file is located by JcpDictionary's getFile rather than by the override in this
		// class.
		File file = super.getFile();
		if (file.exists()) {
			file.delete();
		}
		clear();
	}

	public UpdatableJcpDictionary[] findAllDictionary(String locale) {
		ArrayList<String> al = new ArrayList<String>();
		I18nUtils.findFile(al, (locale + ".properties"), path);

		UpdatableJcpDictionary[] dicts = new UpdatableJcpDictionary[al.size()];
		for (int i = 0; i < dicts.length; i++) {
			// Named by the folder above lang, relative to path: usr/crm gives "crm:usr.crm", path
			// itself the sys dictionary.
			String dir = new File(path).toPath().relativize(new File(al.get(i)).getParentFile().getParentFile().toPath())
					.toString().replace(File.separatorChar, '.');
			dicts[i] = new UpdatableJcpDictionary(locale, dir.isEmpty() ? "sys:sys" : dir.substring(dir.lastIndexOf('.') + 1) + ":" + dir);
		}
		return dicts;
	}

	public void update(Param param, Map<String, String> map) {
		// load runs first, so the rewritten file holds every scanned key. A null value removes a
		// key, and any other value adds or replaces it.
		load(param);
		for (Map.Entry<String, String> e : map.entrySet()) {
			String value = e.getValue();
			if (value == null) {
				referenceTable.remove(e.getKey());
			} else {
				referenceTable.put(e.getKey(), value);
			}
		}
		try {
			writeBack(getFile());
		} catch (IOException e) {
			throw new Err(Err.DEFINED_ERROR, "国际化字典[{0}]读写错误",
					new String[] { getName() }, "需要检查当前用于是否对国际化字典目录有写权限");
		}
	}

	public void removeAllDictionary(Param param, String locale) {
		ArrayList<String> al = new ArrayList<String>();
		String name = locale + ".properties";
		I18nUtils.findFile(al, name, path);
		name = File.separator + "lang" + File.separator + name;
		for (String f : al) {
			new File(path + File.separator + f + name).delete();
		}
	}

	@Override
	public String[][] getTranslatable(Param param) {
		UpdatableJcpDictionary u = this;
		// When exists reports false, a development-language dictionary with the same sysDir and
		// name is loaded instead. Its keys still come from the .jcp scan, so the fallback only
		// changes where saved values are read. Each result row is [name, key].
		if (!exists(param)) {
			u = new UpdatableJcpDictionary(I18n.getDevelopLanguage(), sysDir + ":" + name);
		}
		u.load(param);
		String[] keys = u.referenceTable.keySet().toArray(
				new String[u.referenceTable.size()]);
		String[][] arr = new String[keys.length][2];
		for (int i = 0; i < keys.length; i++) {
			arr[i][0] = name;
			arr[i][1] = keys[i];
		}
		return arr;
	}

}
