/*
 * Builds the translation map for the system script files (.jss) and saves it as "Ext.i18n.map="
 * plus JSON in lang/<locale>.jss. load first reads the saved translations from that file, then
 * scans the .jss files of the login, help, system and configure directories for text literals
 * followed by .loc(). It fills referenceTable as a JSON object keyed by file name, each value
 * mapping a text to its saved translation or to a single space. writeBack replaces a file's
 * trailing map assignment with the current referenceTable. destroy takes a map from
 * dev/i18n/aparts/map.jss, blanks every value and writes it to the locale file.
 */
package com.drariria.i18n.develop.dict;

import com.drariria.i18n.runtime.I18nUtils;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.Files;
import com.drariria.util.Search;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.Iterator;

public class UpdatableSystemDictionary extends UpdatableJsDictionary {

	/**
	 * Each directory is scanned only at its top level; subdirectories are not entered.
	 */
	String[] paths = new String[] {path+File.separator+"login", path+File.separator+"home"+File.separator+
			"system"+File.separator+"help", path+File.separator+"home"+File.separator+"system", path+File.separator+
			"etc"+File.separator+"configure"};

	public UpdatableSystemDictionary(String locale, String name) {
		super(locale, name);
	}

	@Override
	public File getFile() {
		return new File(this.path+File.separator+"lang"+File.separator+this.locale+".jss");
	}

	@Override
	public void load(Param param) {
		// Starts empty, so when no locale file exists every text found gets a single space.
		JSONObject transObj = new JSONObject();
		if(this.loaded) {
			return;
		}

		//载入现有的国际化词典
		File file = getFile();
		if(file.exists()) {
			String content;
			try {
				content = I18nUtils.readUTF8(file);
				// Uses the last "Ext.i18n.map" and the first "{" after it, up to the last "}"; if
				// the marker is absent, pos stays -1, substring throws, and the exception is
				// caught.
				int pos = content.lastIndexOf("Ext.i18n.map");
				if(pos != -1) {
					pos = content.indexOf("{", pos);
				}
				content = content.substring(pos, content.lastIndexOf(125) + 1);
				transObj = new JSONObject(content);
				// The saved map is grouped by file name; gather the texts of every file into one object.
				transObj = flattenByFile(transObj);
				// loaded is set only after a saved file parses, so without one every call rescans
				// the directories.
				this.loaded = true;
			} catch (Exception e) {

				e.printStackTrace();
			}
		}

		// Each text is kept only under the first file it is seen in, following the directory order
		// and the listFiles order.
		HashSet<String> transSet = new HashSet<String>();

		//获取系统的所有翻译信息
		this.referenceTable = new JSONObject();
		try {
			for(int i=0; i< this.paths.length; i++) {
				File dir = new File(this.paths[i]);
				// A missing directory makes listFiles return null, and the resulting exception
				// ends the scan and leaves the files read so far in referenceTable.
				File[] files = dir.listFiles();
				for(int j=0;j<files.length;j++){
					String path = files[j].getCanonicalPath();
					if(path.endsWith(".jss")) {
						JSONObject tempObj = new JSONObject();
						String[] lines = Files.readString(files[j], "UTF-8");
						for (int m = 0; m < lines.length; m++) {
							String line = lines[m];
							// Single-quoted matches are collected first, then double-quoted ones
							// from the same line.
							String[] textArr = Search.getVerseKeys(line, "'", "'.loc()");
							if(textArr != null){
								for(int k = 0; k < textArr.length; k ++) {
									if(!transSet.contains(textArr[k])) {
										transSet.add(textArr[k]);
										if(transObj.isNull(textArr[k])) {
											// Untranslated texts get a single space rather than an
											// empty string.
											tempObj.put(textArr[k], " ");
										} else {
											tempObj.put(textArr[k], transObj.getString(textArr[k]));
										}
									}
								}
							}
							textArr = Search.getVerseKeys(line, "\"", "\".loc()");
							if(textArr != null){
								for(int k = 0; k < textArr.length; k ++) {
									if(textArr[k].indexOf("'") != -1) {
										// Keeps only what follows the last single quote, e.g. a
										// match x', 'Hello becomes Hello.
										textArr[k] = textArr[k].substring(textArr[k].lastIndexOf("'") + 1, textArr[k].length());
									}
									if(!transSet.contains(textArr[k])) {
										transSet.add(textArr[k]);
										if(transObj.isNull(textArr[k])) {
											tempObj.put(textArr[k], " ");
										} else {
											tempObj.put(textArr[k], transObj.getString(textArr[k]));
										}
									}
								}
							}
						}
						// A file with no matches still gets an empty object; same-named files in
						// different directories overwrite each other.
						this.referenceTable.put(files[j].getName(), tempObj);
					}
				}
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void writeBack(File file) throws IOException {
		String content = I18nUtils.readUTF8(file);
		// Cuts at the last ";Ext.i18n.map", so repeated writes replace the map instead of
		// appending another.
		if(content.indexOf(";Ext.i18n.map") != -1) {
			content = content.substring(0, content.lastIndexOf(";Ext.i18n.map"));
		}
		Writer fw = I18nUtils.getUTF8Writer(file);
		try {
			file.exists();
			fw.write(content+";Ext.i18n.map="+this.referenceTable.toString());
		} finally {
			if (fw != null) {
				fw.close();
			}
		}
	}

	@Override
	public boolean exists(Param param) {

		// Always reports the dictionary as present.
		return true;
	}

	@Override
	public void destroy(Param param) {
		File map = new File(this.path+File.separator+"dev"+File.separator+"i18n"+File.separator+"aparts"+File.separator+"map.jss");
		try {
			String content = I18nUtils.readUTF8(map);
			// Parses the text between the last "{" and the last "}" of map.jss.
			content = content.substring(content.lastIndexOf(123), content.lastIndexOf(125) + 1);
			this.referenceTable = new JSONObject(content);

			Iterator<?>its = this.referenceTable.keys();
			String key = null;
			while (its.hasNext()) {//遍历JSONObject
				key = its.next().toString();
				// Every value is blanked to "", unlike the single space that load uses.
				this.referenceTable.put(key, "");
			}
			this.writeBack(this.getFile());
			return;
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

}
