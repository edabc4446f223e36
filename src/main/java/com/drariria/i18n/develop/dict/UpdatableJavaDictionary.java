/*
 * Keeps a Java properties dictionary editable: create and update change the Properties table
 * inherited from JavaDictionary and then rewrite the whole file through writeBack, while destroy
 * deletes the file and clear empties memory. The file lives under path, in the folders made from
 * the dictionary name, followed by lang/<locale>.properties. findAllDictionary rebuilds dictionary
 * objects from the files found for one locale. update calls load first, so stored entries are
 * merged with the changes rather than replaced.
 */
package com.drariria.i18n.develop.dict;

import com.drariria.Err;
import com.drariria.i18n.I18n;
import com.drariria.i18n.runtime.I18nUtils;
import com.drariria.i18n.runtime.dict.JavaDictionary;
import com.drariria.ui.core.utils.Param;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

/**
 * 提供更新国际化字典功能的Properties格式字典。<br>
 * Properties格式：key=value<br>
 */
public class UpdatableJavaDictionary extends JavaDictionary implements Updatable{ 
	
	public UpdatableJavaDictionary(String locale, String name) {
		super(locale, name);
	}

	/**
	 * Each content row is read as key at index 1 and value at index 2, and index 0 is ignored. A
	 * row shorter than three entries throws ArrayIndexOutOfBoundsException, and a null value
	 * throws NullPointerException from Properties. The table is replaced rather than merged, and
	 * loaded is set only after the write succeeds.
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
			throw new Err(Err.DEFINED_ERROR, "国际化字典[{0}]读写错误", new String[]{getName()}, "需要检查当前用于是否对国际化字典目录有写权限");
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
			// The locale becomes the header comment. Because store is given a Writer rather than a
			// byte stream, non-ASCII text is written as typed instead of as unicode escapes.
			referenceTable.store(fw, locale);
		} finally {
			if(fw != null){
				fw.close();
			}
		}
	}


	@Override
	protected File getFile() {
		// If getName() returns a.b, the file is path/a/b/lang/<locale>.properties.
		String p = path + File.separator + getName().replace('.', File.separatorChar);
		return new File(p + File.separator + "lang"	+ File.separator + locale + ".properties");
	}

	public void destroy(Param param) {
		File file = getFile();
		if (file.exists()) {
			file.delete();
		}
		clear();
	}

	@Override
	public UpdatableJavaDictionary[] findAllDictionary(String locale) {
		ArrayList<String> al = new ArrayList<String>();
		I18nUtils.findFile(al, (locale + ".properties"), path);

		UpdatableJavaDictionary[] dicts = new UpdatableJavaDictionary[al.size()];
		for (int i = 0; i < dicts.length; i++) {
			// Named by the folder above lang, relative to path, with separators turned into dots:
			// a/b/lang gives "java:a.b".
			String dir = new File(path).toPath().relativize(new File(al.get(i)).getParentFile().getParentFile().toPath()).toString();
			dicts[i] = new UpdatableJavaDictionary(locale, "java:" + dir.replace(File.separatorChar, '.'));
		}
		return dicts;
	}


	/**
	 * A null value removes the key and any other value adds or replaces it. The whole table is
	 * then rewritten, so entries absent from map keep their loaded values.
	 */
	public void update(Param param, Map<String, String> map) {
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
			throw new Err(Err.DEFINED_ERROR, "国际化字典[{0}]读写错误", new String[]{getName()}, "需要检查当前用于是否对国际化字典目录有写权限");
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

	public String[][] getTranslatable(Param param) {
		UpdatableJavaDictionary u = this;
		// When exists reports false, the keys come from the dictionary of the same name in the
		// development language, while each row still carries this dictionary's name and getName().
		if (!exists(param)) {
			u = new UpdatableJavaDictionary(I18n.getDevelopLanguage(), name);
		}
		u.load(param);
		String[] keys = u.referenceTable.keySet().toArray(new String[u.referenceTable.size()]);
		String[][] arr = new String[keys.length][3];
		String logicName = this.getName();
		for (int i = 0; i < keys.length; i++) {
			arr[i][0] = name;
			arr[i][1] = keys[i];
			arr[i][2] = logicName;//辅助信息
		}
		return arr;
	}

}
