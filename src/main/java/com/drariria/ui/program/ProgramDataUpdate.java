/*
 * Serves a data-update program screen whose model holds a title, a quality type, optional
 * form-level script events and the user's buttons. The constructor loads the configured event
 * names, and initialize builds the cached model from the program definition. On each request,
 * getModel joins that model into a fresh part, adds buttons and fires the optional model events.
 * getData and getLocalLink return null, and destroy evicts the object from the factory cache.
 */
package com.drariria.ui.program;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.i18n.Translator;
import com.drariria.ui.core.ButtonFactory;
import com.drariria.ui.core.CustomizeFactory;
import com.drariria.ui.core.CustomizeObject;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.CtrlEvent;
import com.drariria.ui.core.utils.JSExtend;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.event.Event;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.util.json.JSONPart;
import com.drariria.util.json.JSONValue;
import com.drariria.workbench.program.Program;
import com.drariria.workbench.program.ProgramFactory;

public class ProgramDataUpdate implements CustomizeObject {

    private static final long serialVersionUID = 1L;
    public JSONPart model = null;
    protected String objectId = "0";
    public boolean responseToEvents = false;
    public String eventName;

    /**
     * Err is thrown here without a throws clause, so it is an unchecked exception, and a missing
     * program aborts construction.
     */
    public ProgramDataUpdate(Connection conPlat, String objectId) {
        Program program = ProgramFactory.getInstance().getProgram(conPlat, objectId);
        if (program == null) {
            throw new Err(Err.DEFINED_ERROR, "当前模块定制信息丢失", "如果此对象已经不再使用，则删除此对象的链接。如果对象已经移到别处，请重新链接。否则需要重新定制此对象");
        }
        this.eventName = ProgramEvent.loadProgramEvent(conPlat, objectId, program.getEventName().trim());
        this.responseToEvents = (this.eventName.length() > 0);
        this.objectId = objectId;
    }

    public JSONPart getData(Param param) throws Err {
        return null;
    }

    public String getLocalLink() {
        return null;
    }

    public JSONPart getModel(Param param) throws Err {
        JSONPart jp = new JSONPart();
        if ((this.responseToEvents) && (this.eventName.contains(",beforegetmodel,"))) {
            // The event is named "beforegetmodel" to match the configured event check.
            Event event = new Event("beforegetmodel", this, jp, param);
            if (!ProgramEvent.fire(event)) {
                // A veto returns the cached model field itself, without the button array and
                // without the getmodel event.
                return this.model;
            }
        }
        // The part starts from the model built by initialize. The button list depends on the
        // requesting userId, so it is looked up on every call.
        jp.join(this.model);
        JSONValue jval = ButtonFactory.getJson(param.getConnection("plat"), this.objectId, param.getString("userId"));
        // When ButtonFactory returns null, no buttonArray key is added.
        if (jval != null) {
            jp.join("buttonArray", new JSONValue(jval.toString()));
        }
        if ((this.responseToEvents) && (this.eventName.contains(",getmodel,"))) {
            ProgramEvent.fire(new Event("getmodel", this, jp, param));
        }
        return jp;
    }

    public String getObjectId() {
        return this.objectId;
    }

    public void initialize(Param param) throws Err {
        Connection conPlat = param.getConnection("plat");
        Program prg = ProgramFactory.getInstance().getProgram(conPlat, this.objectId);
        this.model = new JSONPart();
        this.model.join("title", prg.getTitle());
        this.model.join("qualityType", prg.getQualityType());
        // Form events are read from the database only when JSExtend reports a definition for this
        // object id.
        if (JSExtend.getInstance().hasDefined(String.valueOf(this.objectId))) {
            appendModelEvents(param, conPlat, this.model);
        }
    }

    protected void appendModelEvents(Param param, Connection conPlat, JSONPart fixed) throws Err {
        // Each row holds field_name, event_name, event_body and tab_id in that order, and the
        // index reads below depend on this column order.
        Object[][] enventBody = conPlat.getLarges("select field_name,event_name,event_body,tab_id from $[plat].prg_jsext where object_id=?", new String[]{String.valueOf(this.objectId)});
        JSONObject formEvent = new JSONObject();
        try {
            for (int i = 0; i < enventBody.length; i++) {
                // A field_name of "0" marks a form-level event; rows with any other field_name are
                // skipped here.
                if (enventBody[i][0].toString().equals("0")) {
                    CtrlEvent.parseEventBody(enventBody[i], CtrlEvent.isUserDefine("FormPanel", (String) enventBody[i][1]), CtrlEvent.getEvent("FormPanel", (String) enventBody[i][1]), formEvent);
                }
            }
            // The events key is joined only when at least one form event was parsed into
            // formEvent.
            if (formEvent.length() > 0) {
                fixed.join("events", formEvent);
            }
        } catch (JSONException e) {
            // A JSONException from any row aborts the whole method as a defined Err that wraps the
            // cause.
            throw new Err(Err.DEFINED_ERROR, "自定义事件解析错误", null, e, "<ol><li>1、返回应用管理->模块设计，点击js扩展。</li><li>2、查看语法</li></ol>");
        }
    }

    public JSONPart localize(Param param, Translator t, JSONPart json) {
        return CoreUtils.programLocalize(this.objectId, t, true, json);
    }

    public void destroy(Param param) {
        CustomizeFactory.removeFromCache(this.objectId);
    }
}
