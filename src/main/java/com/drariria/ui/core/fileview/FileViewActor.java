/*
 * Dispatches file-view requests on the "type" parameter. "download" is handed to AbstractFileView,
 * and other GET types fall through to the list behaviour of ListActor.
 */
package com.drariria.ui.core.fileview;

import com.drariria.ui.core.CustomizeObject;
import com.drariria.ui.core.list.List;
import com.drariria.ui.core.list.ListActor;
import com.drariria.ui.core.utils.Param;

import java.io.PrintWriter;

public class FileViewActor extends ListActor {

	@Override
	public void get(PrintWriter out, Param param,
			CustomizeObject custmizeObject) {
		String type = param.getStr("type");
		if (type.equals("download")) {
			// 下载文件 与下载缩略图
			String thumbnail = param.getStr("thumbnail");
			// Only the exact value "true" downloads the thumbnail; any other value downloads the
			// file.
			if (thumbnail.equals("true")) {
				((AbstractFileView) custmizeObject).downloadThumb(param);
			} else {
				((AbstractFileView) custmizeObject).download(param);

			}
		} else {
			super.get(out, param, custmizeObject);
		}
	}

	@Override
	public void post(PrintWriter out, Param param,
			CustomizeObject custmizeObject) {
		String type = param.getStr("type");
		// POST handles profile saving, download and upload; any other type does nothing and writes
		// nothing to out.
		if (type.equals("profile")) {
			// 保存Profile
			((List) custmizeObject).saveProfile(param);
		} else if (type.equals("download")) {
			// 下载文件
			((AbstractFileView) custmizeObject).download(param);
		} else if (type.equals("upload")) {
			// 上传文件
			((AbstractFileView) custmizeObject).upload(param);
		}
	}

}
