/*
 * Executes a data service whose id is the runner name's part before the first underscore, for
 * example "A12" from "A12_x", passing the task parameters; failures are rethrown as
 * RuntimeException and the plat connection is closed in every case.
 */
package com.drariria.task;

import com.drariria.Connection;
import com.drariria.ui.core.utils.Param;
import com.drariria.workbench.dataservice.DataServiceClient;
import com.evdedex.core.KingleParameter;
import com.evdedex.task.TaskRunner;

import java.io.IOException;
import java.sql.SQLException;

public class ExeDataService extends TaskRunner {
	@Override
	public void service(KingleParameter lanbeza) throws SQLException, IOException {
		Connection conPlat = null;
		String objectId = getRunnerName().split("_")[0];
		try {
			Param p = new TaskParam(lanbeza);
			conPlat = p.getConnection("plat");
			DataServiceClient dsc = new DataServiceClient(conPlat, objectId);
			dsc.execute(p);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			if (conPlat != null)
				conPlat.close();
		}
	}
}
