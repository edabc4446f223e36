/*
 * Runs the scraper configured for this task. The parent id from the runner name selects scraper_id
 * in sys_task, and an Extractor built from it is initialised in the current working directory. Its
 * scraper receives the task parameters and object id, plus the search name and a control panel as
 * context variables, before the extractor runs.
 */
package com.drariria.task;

import com.drariria.Connection;
import com.drariria.scraper.Extractor;
import com.drariria.scraper.runtime.Scraper;
import com.drariria.scraper.runtime.ScraperContext;
import com.drariria.scraper.runtime.variables.CtrlPanel;
import com.drariria.scraper.runtime.variables.CtrlPanelFactory;
import com.evdedex.core.KingleParameter;
import com.evdedex.task.TaskRunner;

import java.sql.SQLException;

public class scraperSearch extends TaskRunner {

	@Override
	public void service(KingleParameter lanbeza) throws SQLException{
		String parent_id = getRunnerName().split("_")[0];
		Connection conPlat = new Connection(lanbeza.getConnection("plat"));
		// 取出任务对应的抓取器
		String[] searchArray = conPlat.getRow("select scraper_id from $[plat].sys_task  where task_id=?", new String[] { parent_id });
		// A task with no matching sys_task row returns without running any scraper.
		if(searchArray == null) return;
		String objectId=searchArray[0];
		
		Extractor et=new Extractor(conPlat,objectId);
		String searchName=et.getName();
		String tabId=et.getTabId();
		String workingDir=".";
		et.init(workingDir);
		Scraper scraper=et.getScraper();
		scraper.setDebug(false);
		scraper.setKingleParameter(lanbeza);
		scraper.setObjectId(objectId);
		
		ScraperContext sct=scraper.getContext();
		sct.setVar("searchName", searchName);
		CtrlPanel cp=CtrlPanelFactory.getCtrlPanel("gen-1107919");
		sct.setVar("CtrlPanel", cp);
		scraper.setObjectId(objectId);
		et.run();
	}
}
