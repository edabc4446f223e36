/*
 * Checks IconPicker.jcp: a GET lists icon folders as JSON text objects, and a POST with dir lists
 * that folder's images as URLs under /themes/icon/. The first test is skipped through
 * assumeNotNull when icon_path is unset. It then builds a folder holding one png and one txt, and
 * expects only the png back.
 */
package lanbeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeNotNull;

import com.evdedex.WebAppTestSupport;
import com.evdedex.core.KingleSystem;
import java.io.File;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class IconPickerPagesTest {

	/** Runs once the config names the icon folder (init-param icon_path, ending with a separator). */
	@Test
	public void iconFolderListsItsImagesOnly() throws Exception {
		WebAppTestSupport.base();
		String iconPath = (String) KingleSystem.getProperty("icon_path");
		assumeNotNull(iconPath);
		// A nanoTime suffix keeps the folder name apart from any left by an earlier run.
		String dir = "uitest" + System.nanoTime();
		// Joined without a separator, so icon_path must end with one.
		File folder = new File(iconPath + dir);
		folder.mkdirs();
		new File(folder, "a.png").createNewFile();
		new File(folder, "notes.txt").createNewFile();
		try {
			JSONArray images = new JSONObject(PageSupport.post("/lib/IconPicker/IconPicker.jcp", "dir=" + dir)).getJSONArray("images");
			assertEquals(1, images.length());
			// The URL is built from /themes/icon/ and dir, not from the folder's disk path.
			assertEquals("/themes/icon/" + dir + "/a.png", images.getJSONObject(0).getString("url"));
		} finally {
			// Files go first because File.delete fails on a folder that is not empty.
			for (File f : folder.listFiles()) {
				f.delete();
			}
			folder.delete();
		}
	}

	@Test
	public void shippedIconFoldersAndImagesAreListed() throws Exception {
		String folders = PageSupport.page("/lib/IconPicker/IconPicker.jcp");
		assertTrue(folders, folders.contains("{\"text\":\"xp\"}"));
		String xp = PageSupport.post("/lib/IconPicker/IconPicker.jcp", "dir=xp");
		assertTrue(xp, xp.contains("{\"url\":\"/themes/icon/xp/spzl.gif\"}"));
	}
}
