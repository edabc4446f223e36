/*
 * Serves one POST that either builds a package or installs one. Based on the type parameter, it
 * calls one of Install's static packaging and zip-install methods, or an install method on an
 * Install instance created for this request. The plat connection is opened first and closed in
 * finally, whichever branch runs or fails.
 */
package lanbeza;

import com.drariria.Connection;
import com.drariria.Lanbeza;
import com.drariria.KingleServlet;
import com.drariria.ui.core.utils.Param;
import com.drariria.workbench.Install;
import com.evdedex.upload.FileExtend;

// 系统的打包（升级包、安装包）与安装（上传的压缩包、提交的JSON、应用）
public class dev_system_install extends KingleServlet {
	/**
	 * The type parameter selects packageUpdateZip, packageInstallZip, installFromZip (the uploaded
	 * file), installExec or installApplication (the posted installStr); any other value writes
	 * nothing to the response.
	 */
	@Override
	public void doPost(Lanbeza lanbeza) {
		Connection conPlat = lanbeza.getConnection("plat");
		lanbeza.setSession();
		String type = lanbeza.getStr("type");
		// Created for every request, though only installFromZip, installExec and
		// installApplication use it.
		Install it = new Install();
		try {
			if (type.equals("packageUpdateZip")) {
				Install.packageUpdateZip(lanbeza, conPlat);
			} else if (type.equals("packageInstallZip")) {
				Install.packageInstallZip(lanbeza, conPlat);
			} else if (type.equals("installFromZip")) {
				Param param = new Param(lanbeza);
				FileExtend.getFileUpload(param);
				Install.installFromZip(lanbeza, conPlat, it, param.getEFile("file").getFile());
			} else if (type.equals("installExec")) {
				it.installExec(lanbeza, conPlat, lanbeza.getStr("installStr"));
			} else if (type.equals("installApplication")) {
				// ignoreDependence is true only for the exact string "true"; an empty or any other
				// value passes false.
				it.installApplication(lanbeza, conPlat, lanbeza.getStr("installStr"), lanbeza.getStr("id"),
						lanbeza.getStr("database_link"), lanbeza.getStr("target_link"), lanbeza.getStr("ignoreDependence").equals("true"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			// On any exception the reply is an object with success false and the exception text as
			// message.
			lanbeza.print("{success:false,message:\"");
			lanbeza.print(e.toString());
			lanbeza.print("\"}");
		} finally {
			conPlat.close();
		}
	}
}
