/*
 * Serves an embedded-page program whose model holds the page url, the title and the iframe flag
 * from the program definition, plus the user's button array. Construction loads the event names,
 * and initialize caches the base model. getModel then builds a per-request part from that model,
 * with optional beforegetmodel and getmodel events. getData and getLocalLink return null, and
 * destroy removes the object from the factory cache.
 */
package com.drariria.ui.program;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.i18n.Translator;
import com.drariria.ui.core.ButtonFactory;
import com.drariria.ui.core.CustomizeFactory;
import com.drariria.ui.core.CustomizeObject;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.event.Event;
import com.drariria.util.json.JSONPart;
import com.drariria.util.json.JSONValue;
import com.drariria.workbench.program.Program;
import com.drariria.workbench.program.ProgramFactory;

public class ProgramEmbed implements CustomizeObject {

    private static final long serialVersionUID = 1L;
    protected String objectId = "0";
    JSONPart model = null;
    public boolean responseToEvents = false;
    public String eventName;

    public ProgramEmbed(Connection conPlat, String objectId) {
        Program program = ProgramFactory.getInstance().getProgram(conPlat, objectId);
        // A missing program definition aborts construction with an unchecked Err.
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
        JSONPart jpart = new JSONPart();
        if ((this.responseToEvents) && (this.eventName.contains(",beforegetmodel,"))) {
            Event event = new Event("beforegetmodel", this, jpart, param);
            if (!ProgramEvent.fire(event)) {
                // On a veto, the cached base model is returned directly, without buttons or
                // getmodel processing.
                return this.model;
            }
        }
        Connection conPlat = param.getConnection("plat");
        jpart.join(this.model);
        // Buttons are looked up for the requesting userId on each call, and a null result leaves
        // buttonArray out.
        JSONValue jval = ButtonFactory.getJson(conPlat, this.objectId, param.getString("userId"));
        if (jval != null) {
            jpart.join("buttonArray", new JSONValue(jval.toString()));
        }
        if ((this.responseToEvents) && (this.eventName.contains(",getmodel,"))) {
            ProgramEvent.fire(new Event("getmodel", this, jpart, param));
        }
        return jpart;
    }

    public String getObjectId() {
        return this.objectId;
    }

    public void initialize(Param param) throws Err {
        Program program = ProgramFactory.getInstance().getProgram(param.getConnection("plat"), this.objectId);

        JSONPart jp = new JSONPart();
        jp.join("url", program.getUrl());
        jp.join("title", program.getTitle());
        jp.join("isIframe", program.isIframe());
        // initialize must run before getModel, because getModel joins this.model and the veto path
        // returns it.
        this.model = jp;
    }

    public JSONPart localize(Param param, Translator t, JSONPart json) {
        return CoreUtils.programLocalize(this.objectId, t, true, json);
    }

    public void destroy(Param param) {
        CustomizeFactory.removeFromCache(this.objectId);
    }
}
