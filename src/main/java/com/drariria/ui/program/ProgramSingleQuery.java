/*
 * Runs a program's single-row query and serves the row with a form model that carries buttons and
 * custom form events. The constructor loads the program's event names. initialize must run before
 * getData or getModel, because it sets queryId, localLink and the cached model. getData picks
 * search conditions by whether a dataId is given, runs the query on the local connection and pairs
 * each column with its cell title. getModel returns a copy of the cached model with per-user
 * buttons added. Hooks use a comma-wrapped list of event names, and before-events can cancel a
 * call.
 */
package com.drariria.ui.program;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.Lanbeza;
import com.drariria.bi.QueryExtend;
import com.drariria.bi.QueryExtendFactory;
import com.drariria.i18n.Translator;
import com.drariria.ui.core.ButtonFactory;
import com.drariria.ui.core.CustomizeFactory;
import com.drariria.ui.core.CustomizeObject;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.CtrlEvent;
import com.drariria.ui.core.utils.JSExtend;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.Factory;
import com.drariria.util.event.Event;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.util.json.JSONPart;
import com.drariria.util.json.JSONValue;
import com.drariria.workbench.program.Program;
import com.drariria.workbench.program.ProgramFactory;
import com.tallelio.query.Query;

import java.util.Map;

public class ProgramSingleQuery implements CustomizeObject {
    private static final long serialVersionUID = 1L;
    protected String objectId = "0";
    /**
     * Template built by initialize. getModel copies it per request, so the cached version never
     * gains per-user buttons.
     */
    JSONPart model = null;
    protected String queryId = "0";
    /**
     * Name of the connection that the query runs on, set in initialize from the query's server.
     */
    protected String localLink = null;
    protected boolean responseToEvents = false;
    protected String eventName;

    public ProgramSingleQuery(Connection conPlat, String objectId) throws Err {
        this.objectId = objectId;
        Program prg = ProgramFactory.getInstance().getProgram(conPlat, objectId);

        if (prg == null)
            throw new Err(Err.DEFINED_ERROR, "当前模块（ID：{0}）定制信息丢失", new String[]{objectId}, "如果此对象已经不再使用，则删除此对象的链接。如果对象已经移到别处，请重新链接。否则需要重新定制此对象");
        eventName = ProgramEvent.loadProgramEvent(conPlat, this.objectId, prg.getEventName().trim());
        responseToEvents = eventName.length() > 0;
        if (responseToEvents)
            eventName = new StringBuilder().append(",").append(eventName).append(",").toString();
    }

    public JSONPart getData(Param param) throws Err {
        JSONPart jp = new JSONPart();
        JSONPart data = new JSONPart();

        if (responseToEvents && eventName.contains(",beforegetdata,"))
            if (!ProgramEvent.fire(new Event("beforegetdata", this, jp, param)))
                return jp;

        Connection conPlat = param.getConnection("plat");

        QueryExtend QE = QueryExtendFactory.getInstance().getQueryExtend(conPlat, queryId);
        Query query = QE.getQuery();

        Map condition = Factory.newHashMap();
        Lanbeza lanbeza = (Lanbeza) param.get("lanbeza");
        String dataId = param.getStr("dataId");
        // With no dataId, only the search conditions apply. With a dataId, the import conditions
        // are loaded first and the search conditions are built from them.
        if (dataId.equals("")) {
            condition = QueryExtend.getAllQuerySearchCondition(lanbeza, conPlat, query, condition);
        } else {
            condition = QE.getQueryImportCondition(lanbeza, conPlat, String.valueOf(queryId));
            condition = QueryExtend.getQuerySearchCondition(lanbeza, conPlat, query, condition);
        }


        // The cells give both the selected columns and the keys of the result. result[i] is stored
        // under title[i], so each value pairs with its cell by position.
        String[] title = query.getCells();
        String sql = query.parseSql(conPlat, title, condition);

        Connection conLocal = param.getConnection(localLink);

        String[] result = conLocal.getRow(sql);
        // With no row, source is an empty object and the getdata event still fires.
        if (result != null) {
            for (int i = 0; i < result.length; i++) {
                data.join(title[i], result[i]);
            }
        }
        jp.join("source", data);


        if (responseToEvents && eventName.contains(",getdata,"))
            ProgramEvent.fire(new Event("getdata", this, jp, param));

        return jp;
    }


    public String getLocalLink() {
        return localLink;
    }

    public JSONPart getModel(Param param) throws Err {
        if (responseToEvents && eventName.contains(",beforegetmodel,"))
            if (!ProgramEvent.fire(new Event("beforegetmodel", this, model, param)))
                return model;

        // The copy keeps buttonArray and changes made by getmodel handlers out of the shared
        // model.
        JSONPart jpart = model.copy();
        Connection conPlat = param.getConnection("plat");

        // Buttons are looked up per user. The result is re-parsed from its string form into a new
        // JSONValue before joining.
        JSONValue jval = ButtonFactory.getJson(conPlat, objectId, param.getString("userId"));
        if (jval != null)
            jpart.join("buttonArray", new JSONValue(jval.toString()));

        if (responseToEvents && eventName.contains(",getmodel,"))
            ProgramEvent.fire(new Event("getmodel", this, jpart, param));
        // The model is returned after cleanJS. When beforegetmodel cancels, the uncopied cached
        // model is returned instead.
        return jpart.cleanJS();
    }

    public String getObjectId() {
        return objectId;
    }

    public void initialize(Param param) throws Err {
        Connection conPlat = param.getConnection("plat");
        Program program = ProgramFactory.getInstance().getProgram(conPlat, objectId);
        // queryId must be set here before the query is resolved. getData also uses it to load the
        // query and import conditions.
        queryId = program.getQueryId();

        JSONPart jp = new JSONPart();

        jp.join("title", program.getTitle());

        QueryExtendFactory queryEF = QueryExtendFactory.getInstance();

        QueryExtend QE = queryEF.getQueryExtend(conPlat, queryId);

        localLink = QE.getServer(conPlat, queryId);

        // Reads form events from the database only when JS extensions are defined for this object.
        if (JSExtend.getInstance().hasDefined(objectId))
            appendModelEvents(param, conPlat, jp);
        // Adds events logged for this request to the constructor's list. responseToEvents turns on
        // if the result is not empty.
        this.eventName += ProgramEvent.logEvents(param, objectId);
        if (eventName.length() > 0)
            responseToEvents = true;
        model = jp;
    }

    protected void appendModelEvents(Param param, Connection conPlat, JSONPart fixed) throws Err {

        // Each row holds field_name, event_name, event_body and tab_id, in that column order.
        Object[][] enventBody = conPlat.getLarges("select field_name,event_name,event_body,tab_id from $[plat].prg_jsext where object_id=?", new String[]{
                String.valueOf(objectId)
        });

        JSONObject formEvent = new JSONObject();
        try {
            for (int i = 0; i < enventBody.length; i++) {
                // A field_name of "0" marks a form-level event. Only those rows are parsed as
                // FormPanel events into formEvent.
                if (enventBody[i][0].toString().equals("0")) {
                    CtrlEvent.parseEventBody(enventBody[i], CtrlEvent.isUserDefine("FormPanel", (String) enventBody[i][1]),
                            CtrlEvent.getEvent("FormPanel", (String) enventBody[i][1]), formEvent);
                }
            }

            // Adds "events" only when at least one form event was parsed.
            if (formEvent.length() > 0)
                fixed.join("events", formEvent);
        } catch (JSONException e) {
            // A malformed event body surfaces as an Err that wraps the JSONException.
            throw new Err(Err.DEFINED_ERROR, "自定义事件解析错误", null, e, "<ol><li>1、返回应用管理->模块设计，点击js扩展。</li><li>2、查看语法</li></ol>");
        }
    }

    @Override
    public JSONPart localize(Param param, Translator t, JSONPart json) {
        return CoreUtils.programLocalize(objectId, t, true, json);
    }

    @Override
    public void destroy(Param param) {
        // Drops this object's id from the customize cache.
        CustomizeFactory.removeFromCache(objectId);
    }

}
