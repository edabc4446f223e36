/*
 * Serves a chart module's built data, search model and dynamic data, all for the same chart.
 * initialize must run first: it sets renderType, which defaults to anychart, and chartId, which
 * falls back to the program's chart id. getData, getModel and getDynamicData all pass these to
 * ChartFactory. getData and getModel use a per-user chart instead when objectId is not "-1" and
 * the user has defined one. Failures in getData and getModel are only printed, so callers get an
 * empty or partly built JSONPart rather than an Err.
 */
package com.drariria.ui.core.chart;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.Lanbeza;
import com.drariria.bi.QueryExtend;
import com.drariria.bi.QueryExtendFactory;
import com.drariria.bi.QuerySearch;
import com.drariria.bi.chart.Chart;
import com.drariria.bi.chart.ChartFactory;
import com.drariria.bi.chart.DynamicMonitor;
import com.drariria.bi.chart.UserDefineChart;
import com.drariria.i18n.Translator;
import com.drariria.ui.core.ButtonFactory;
import com.drariria.ui.core.CustomizeFactory;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.CtrlEvent;
import com.drariria.ui.core.utils.HelpTemplateGeneration;
import com.drariria.ui.core.utils.HelpTemplateGenerator;
import com.drariria.ui.core.utils.JSExtend;
import com.drariria.ui.core.utils.Param;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.util.json.JSONPart;
import com.drariria.util.json.JSONValue;
import com.drariria.workbench.program.Program;
import com.drariria.workbench.program.ProgramFactory;

public abstract class AbstractChart implements IChart, HelpTemplateGeneration {
	private static final long serialVersionUID = 1L;
	protected String objectId;
	/**
	 * Chart definition id passed to ChartFactory and UserDefineChart lookups; it is assigned only
	 * in initialize.
	 */
	protected String chartId;
	/**
	 * Rendering backend name; it stays null until initialize runs.
	 */
	protected String renderType = null;

	protected AbstractChart(String objectId) {
		this.objectId = objectId;
	}

	@Override
	public String getObjectId() {
		return objectId;
	}

	@Override
	public String getLocalLink() {
		return null;
	}

	@Override
	public void deleteModel(Param param) throws Err {
	}

	@Override
	public void updateModel(Param param) throws Err {
	}

	@Override
	public JSONPart getDynamicData(Param param) throws Err {
		JSONPart jp = new JSONPart();
		Connection conPlat = param.getConnection("plat");
		Lanbeza lanbeza = (Lanbeza) param.get("lanbeza");
		// A monitor exists only for some charts; without one an empty JSONPart is returned.
		DynamicMonitor dm = ChartFactory.getInstance().getDynamicMonitor(chartId, renderType);
		if (dm != null)
			jp = new JSONPart(dm.getLatestData(lanbeza, conPlat));
		return jp;
	}

	@Override
	public JSONPart getData(Param param) throws Err {
		JSONPart jp = new JSONPart();
		try {
			// The build size defaults to 800 by 600 when the request omits width or height.
			int width = param.getInt("width", 800);
			int height = param.getInt("height", 600);
			Connection conPlat = param.getConnection("plat");
			Lanbeza lanbeza = (Lanbeza) param.get("lanbeza");
			String userId = param.getString("userId");
			Chart c = null;
			// objectId "-1" marks no concrete program object, so the per-user lookup is skipped
			// and the shared chart is used; per-user charts are read over lanbeza's "cert"
			// connection.
			if (!objectId.equals("-1") && UserDefineChart.getInstance().hasDefined(userId, objectId)) {
				c = UserDefineChart.getInstance().getChart(lanbeza.getConnection("cert"), objectId, userId, renderType);
			} else
				c = ChartFactory.getInstance().getChart(conPlat, chartId, renderType);
			Object result = c.build(lanbeza, conPlat, width, height);
			// Only a JSONPart result is returned; any other build result, such as an image, leaves
			// jp empty.
			if (result instanceof JSONPart)
				jp = (JSONPart) result;
		} catch (Exception e) {
			// Any exception, including one from a missing chart, is only printed, so the caller
			// receives an empty JSONPart.
			e.printStackTrace();
		}
		return jp;
	}

	@Override
	public JSONPart getModel(Param param) throws Err {
		JSONPart jp = new JSONPart();
		try {
			Connection conPlat = param.getConnection("plat");
			Lanbeza lanbeza = (Lanbeza) param.get("lanbeza");
			String userId = param.getString("userId");
			Chart c = null;
			if (!objectId.equals("-1") && UserDefineChart.getInstance().hasDefined(userId, objectId)) {
				c = UserDefineChart.getInstance().getChart(lanbeza.getConnection("cert"), objectId, userId, renderType);
			} else
				c = ChartFactory.getInstance().getChart(conPlat, chartId, renderType);
			// The chart's queryId selects the QueryExtend whose search editor and search facet
			// make up the model.
			String queryId = c.get("queryId");
			QueryExtend QE = QueryExtendFactory.getInstance().getQueryExtend(conPlat, queryId);
			QuerySearch qs = null;
			// A real object gets the ordinary search plus its configured buttons; objectId "-1"
			// gets the full query search and no buttons.
			if (!objectId.equals("-1")) {
				qs = QE.getQuerySearch(conPlat);
				JSONValue jval = ButtonFactory.getJson(conPlat, objectId, userId);
				if (jval != null)
					jp.join("buttonArray", jval);
			} else {
				qs = QE.getFullQuerySearch(conPlat);
			}
			// Every prg_jsext row for the object is parsed here, unlike appendModelEvents, which
			// keeps only rows whose field_name is "0".
			if (JSExtend.getInstance().hasDefined(objectId)) {
				Object[][] enventBody = conPlat
						.getLarges("select field_name,event_name,event_body,tab_id from $[plat].prg_jsext where object_id=?", new String[] { objectId });
				JSONObject formEvent = new JSONObject();
				for (int i = 0; i < enventBody.length; i++) {
					CtrlEvent.parseEventBody(enventBody[i], CtrlEvent.isUserDefine("FormPanel", (String) enventBody[i][1]),
							CtrlEvent.getEvent("FormPanel", (String) enventBody[i][1]), formEvent);
				}
				if (formEvent.length() > 0)
					jp.join("events", formEvent);
			}
			JSONObject searchEditor = qs.getSearchEditor(lanbeza, conPlat);
			if (searchEditor.length() > 0) {
				jp.join("searchEditor", searchEditor);
			}
			JSONObject searchFacet = qs.getSearchFacet(lanbeza, conPlat);
			if (searchFacet.length() > 0) {
				jp.join("searchFacet", searchFacet);
			}
			// cleanJS runs only after all parts are joined; an exception before it returns jp
			// partly built and uncleaned.
			jp = jp.cleanJS();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jp;
	}

	@Override
	public synchronized void initialize(Param param) throws Err {
		renderType = param.getString("renderType");
		if (renderType == null)
			renderType = "anychart";
		// An empty chartId in the request is replaced by the chart id stored on the program for
		// objectId.
		chartId = param.getStr("chartId");
		Connection conPlat = param.getConnection("plat");
		if (chartId.length() == 0) {
			Program prg = ProgramFactory.getInstance().getProgram(conPlat, objectId);
			chartId = String.valueOf(prg.getChartId());
		}
	}

	/**
	 * Adds form-level events (rows whose field_name is "0") under "events"; a JSONException while
	 * parsing becomes an Err with help text pointing to the JS extension setup.
	 */
	protected void appendModelEvents(Param param, Connection conPlat, JSONPart fixed) throws Err {
		Object[][] enventBody = conPlat.getLarges("select field_name,event_name,event_body,tab_id from $[plat].prg_jsext where object_id=?",
				new String[] { String.valueOf(objectId) });
		JSONObject formEvent = new JSONObject();
		try {
			for (int i = 0; i < enventBody.length; i++) {
				if (enventBody[i][0].toString().equals("0")) {
					CtrlEvent.parseEventBody(enventBody[i], CtrlEvent.isUserDefine("FormPanel", (String) enventBody[i][1]),
							CtrlEvent.getEvent("FormPanel", (String) enventBody[i][1]), formEvent);
				}
			}
			if (formEvent.length() > 0)
				fixed.join("events", formEvent);

		} catch (JSONException e) {
			throw new Err(Err.DEFINED_ERROR, "自定义事件解析错误", null, e,
					"<ol><li>1、返回应用管理->模块设计，点击js扩展。</li><li>2、查看语法</li></ol>");
		}
	}
	
	@Override
	public JSONPart localize(Param param, Translator t, JSONPart json) {
		return CoreUtils.programLocalize(objectId, t, true, json);
	}
	
	@Override
	public String generateHelpTemplate(Param param) {
		// The help template has two chapters, buttons and then list definition, both built from
		// the platform connection.
		HelpTemplateGenerator htg = new HelpTemplateGenerator(objectId);
		Connection conPlat = param.getConnection("plat");
		htg.addChapter("功能按钮", htg.createButtonChapter(conPlat));
		htg.addChapter("界面定义", htg.createListChapter(conPlat));
		return htg.buildTemplate();
	}
	
	/**
	 * 销毁模块组件
	 */
	@Override
	public void destroy(Param param) {
		// Evicts the cached customize object stored under this objectId.
		CustomizeFactory.removeFromCache(objectId);
	}
}
