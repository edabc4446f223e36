/*
 * Keeps a JSON dictionary editable: create and update change the JSONObject referenceTable
 * inherited from JsDictionary and rewrite the file as one line of the form name.lang={...}.
 * destroy deletes the file and clears memory. The file location comes from JsDictionary's getFile
 * on first use and is then cached in jsFile, unless setFile replaces it.
 */
package com.drariria.i18n.develop.dict;

import com.drariria.Err;
import com.drariria.i18n.I18n;
import com.drariria.i18n.runtime.I18nUtils;
import com.drariria.i18n.runtime.dict.JsDictionary;
import com.drariria.ui.core.utils.Param;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Map;

/**
 * 提供更新国际化字典功能的Json格式字典。<br>
 * jss格式： 只有一行，名称.lang={key1:value1,key2:value2}。<br>
 * 例如：<br>
 * 名称.lang={"国际化":"i18n", "翻译":"translate"}
 * 
 */
public class UpdatableJsDictionary extends JsDictionary  implements Updatable{
	public UpdatableJsDictionary(String locale, String name) {
		super(locale, name);
	}
	
	/**
	 * This stays null until getFile or setFile fills it. Once it is set, later changes to path or
	 * name do not move the file.
	 */
	File jsFile = null;

	/**
	 * Rows use index 1 as the key and index 2 as the value. A null value removes the key instead
	 * of storing it, as org.json's put does, and a JSONException is reported as a format error
	 * rather than a read-write error.
	 */
	public void create(Param param, String[][] content) {
		// 创建国际化字典
		referenceTable = new JSONObject();
		try {
			if (content != null) {
				for (String[] r : content) {
					referenceTable.put(r[1], r[2]);
				}
			}
			File file = getFile();
			file.getParentFile().mkdirs();
			writeBack(file);
		} catch (IOException e) {
			throw new Err(Err.DEFINED_ERROR, "国际化字典[{0}]读写错误", new String[]{getName()}, "需要检查当前用于是否对国际化字典目录有写权限");
		}catch (JSONException e) {
			throw new Err(Err.DEFINED_ERROR, "国际化字典[{0}]格式错误", new String[]{getName(),"需要重新生成当前字典."});
		}
		loaded = true;
	}

	/**
	 * 把国际化字典写回文件。
	 * @param file 国际化字典文件。
	 * @throws IOException
	 */
	protected void writeBack(File file) throws IOException {
		Writer fw = I18nUtils.getUTF8Writer(file);
		try {
			// For example, with getName() a.b and one entry x→y, the file holds a.b.lang={"x":"y"}
			// with no line break.
			fw.write(getName() + ".lang="+ referenceTable.toString());
		} finally {
			if(fw != null){
				fw.close();
			}
		}
	}


	public void destroy(Param param) {
		File file = getFile();
		if (file.exists()) {
			file.delete();
		}
		clear();
	}

	@Override
	public UpdatableJsDictionary[] findAllDictionary(String locale) {
		ArrayList<String> al = new ArrayList<String>();
		I18nUtils.findFile(al, (locale + ".jss"), path);

		UpdatableJsDictionary[] dicts = new UpdatableJsDictionary[al.size()];
		for (int i = 0; i < dicts.length; i++) {
			// The dictionary name is the found path with separators turned into dots, extension
			// included.
			dicts[i] = new UpdatableJsDictionary(locale, al.get(i).replace(File.separatorChar, '.'));
		}
		return dicts;
	}


	public void update(Param param, Map<String, String> map) {
		// load runs first so unchanged entries survive the rewrite. A null value removes a key and
		// any other value adds or replaces it.
		load(param);
		try {
			for (Map.Entry<String, String> e : map.entrySet()) {
				String value = e.getValue();
				if (value == null) {
					referenceTable.remove(e.getKey());
				} else {
					referenceTable.put(e.getKey(), value);
				}
			}
			writeBack(getFile());
		} catch (JSONException e) {
			throw new Err(Err.DEFINED_ERROR, "国际化字典[{0}]格式错误", new String[]{getName(),"需要重新生成当前字典."});
		} catch (IOException e) {
			throw new Err(Err.DEFINED_ERROR, "国际化字典[{0}]读写错误", new String[]{getName()}, "需要检查当前用于是否对国际化字典目录有写权限");
		}
	}

	public void removeAllDictionary(Param param, String locale) {
		ArrayList<String> al = new ArrayList<String>();
		String name = locale + ".jss";
		I18nUtils.findFile(al, name, path);
		name = File.separator+"lang"+File.separator + name;
		// Dropping the last character turns /lang/en.jss into /lang/en.js, so both files are
		// deleted for each match.
		String nameJs = name.substring(0, name.length()-1);
		
		for (String f : al) {
			new File(path + File.separator + f + name).delete();
			new File(path + File.separator + f + nameJs).delete();
		}
	}

	@Override
	public File getFile() {
		if(jsFile == null){
			jsFile = super.getFile();
		}
		return jsFile;
	}
	
	public void setFile(File jsFile){
		this.jsFile = jsFile;
	}
	
	@Override
	public String[][] getTranslatable(Param param) {
		UpdatableJsDictionary u = this;
		// When exists reports false, the keys come from the same-named development-language
		// dictionary. Column 0 of each getReferenceTable row is taken as the key, and each result
		// row is [name, key].
		if (!exists(param)) {
			u = new UpdatableJsDictionary(I18n.getDevelopLanguage(), name);
		}
		u.load(param);
		String[][] keys =  u.getReferenceTable();
		String[][] arr = new String[keys.length][2];
		for (int i=0;i<keys.length;i++) {
			arr[i][0] = name;
			arr[i][1] = keys[i][0];
		}
		return arr;
		
	}

}
