/*
 * Lists icon images for an icon picker and caches each JSON reply as a string in a static map
 * shared by all instances. POST returns the gif, jpg and png files of one subfolder of the
 * icon_path property (default "common") as URLs under /themes/icon/. GET returns the names of the
 * subfolders under icon_path, cached under the fixed key "image_root_tz". This class only adds to
 * the pool, so each listing is built once per key.
 */
package lanbeza;

import com.drariria.Lanbeza;
import com.drariria.KingleServlet;
import org.json.JSONArray;
import org.json.JSONObject;
import com.evdedex.core.KingleSystem;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class lib_IconPicker_IconPicker extends KingleServlet {
	
	/**
	 * Concurrent requests can read and fill the pool; two first requests for the same key may both
	 * build a listing, and the later put wins.
	 */
	static Map<String, String> imagePool = new ConcurrentHashMap<String, String>(6);
	
	
	public void doPost(Lanbeza lanbeza) {
		String dir = lanbeza.getStr("dir");
		
		if (dir.equals("")) {
			dir  = "common";
		}
		if (!imagePool.containsKey(dir)) {
			try {
				String icon_path = (String)KingleSystem.getProperty("icon_path");
				
				// Plain concatenation, so icon_path needs a trailing separator: "/icons/" plus
				// "flags" gives "/icons/flags".
				File directory = new File(icon_path + dir);
				// Rejects values such as "../x" that resolve outside icon_path; the exception is
				// caught below, nothing is cached, and print receives null.
				if (!isWithin(new File(icon_path), directory)) {
					throw new IllegalArgumentException(dir);
				}
				File[] entries = directory.listFiles();
				JSONObject form = new JSONObject("{success:true}");
				JSONArray jarr = new JSONArray();
				String name = "";
				for(int i = 0; i < entries.length; i++){
					name = entries[i].getName().toLowerCase();
					// Matches on the lowercased suffix, so "A.PNG" passes, and no dot is required
					// before it.
					if (name.endsWith("gif") || name.endsWith("jpg") || name.endsWith("png"))
					{
						JSONObject js = new JSONObject("{}");
						js.put("url", "/themes/icon/" + dir + "/" + entries[i].getName());
						jarr.put(js);
					}
				}
				form.put("images", jarr);
				
				imagePool.put(dir, form.toString());
				
			} catch (Exception e) {
				e.printStackTrace();

			} 
		}
		
		lanbeza.print(imagePool.get(dir));
	}

	/**
	 * Canonical paths resolve ".." and links, and the separator-terminated prefix keeps "/icons2"
	 * from counting as inside "/icons"; the base itself also counts as inside.
	 */
	private static boolean isWithin(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}

	
	public void doGet(Lanbeza lanbeza) {
		String dir = "image_root_tz";
		if (!imagePool.containsKey(dir)) {
			try {
				String icon_path = (String)KingleSystem.getProperty("icon_path");
				File directory = new File(icon_path);
				File[] entries = directory.listFiles();
				JSONObject form = new JSONObject("{success:true}");
				JSONArray jarr = new JSONArray();
				String name = "";
				for(int i = 0; i < entries.length; i++){
					// Only subdirectories are listed; plain files are skipped.
					if (entries[i].isDirectory()) {
						JSONObject js = new JSONObject("{}");
						js.put("text", entries[i].getName());
						jarr.put(js);
					}
				}
				form.put("images", jarr);
				
				imagePool.put(dir, form.toString());
				
			} catch (Exception e) {
				e.printStackTrace();

			} 
		}
		
		lanbeza.print(imagePool.get(dir));
	}
}
