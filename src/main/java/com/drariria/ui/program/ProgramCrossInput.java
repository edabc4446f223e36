/*
 * Builds a cross-input view for a configured program by pairing its list and input customize
 * objects, and wraps the inherited model, data, save and update calls with optional program
 * events. The constructor takes the query ids and table id from the program, then builds a
 * comma-delimited event-name string from the configured events and the log events. Each wrapper
 * fires events only when three things hold: the request's programType is "ProgramCrossInput",
 * events are enabled, and the event name is listed. A before-event can cut the call short, and an
 * after-event sees the result.
 */
package com.drariria.ui.program;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.ui.core.CustomizeFactory;
import com.drariria.ui.core.crossinput.AbstractCrossInput;
import com.drariria.ui.core.input.AbstractInput;
import com.drariria.ui.core.list.AbstractList;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.event.Event;
import com.drariria.util.json.JSONPart;
import com.drariria.workbench.program.Program;
import com.drariria.workbench.program.ProgramFactory;

public class ProgramCrossInput extends AbstractCrossInput {

    private static final long serialVersionUID = 1L;
    protected boolean responseToEvents = false;
    protected String eventName;

    public ProgramCrossInput(Param param, String objectId) throws Err {
        super(objectId);
        Program p = ProgramFactory.getInstance().getProgram(param.getConnection("plat"), objectId);
        // The list and input are fetched for the same objectId, and destroy is called on each one
        // straight away. The returned instances are then passed to setListInput, and the table id
        // is taken from the input.
        AbstractList list = (AbstractList) CustomizeFactory.getCustomizeObject(param, "ProgramList", objectId);
        list.destroy(param);
        AbstractInput input = (AbstractInput) CustomizeFactory.getCustomizeObject(param, "ProgramInput", objectId);
        input.destroy(param);
        this.queryId1 = p.getQueryId();
        this.queryId2 = p.getSecondQueryId();
        this.setListInput(list, input);
        this.tableId = input.getTableId();

        Connection conPlat = param.getConnection("plat");
        Program prg = ProgramFactory.getInstance().getProgram(conPlat, objectId);
        // A missing program definition is reported as a defined Err, with the object id filled
        // into the message.
        if (prg == null) {
            throw new Err(Err.DEFINED_ERROR, "当前模块（ID：{0}）定制信息丢失", new String[]{objectId}, "如果此对象已经不再使用，则删除此对象的链接。如果对象已经移到别处，请重新链接。否则需要重新定制此对象");
        }
        this.eventName = ProgramEvent.loadProgramEvent(conPlat, this.objectId, prg.getEventName().trim());
        this.responseToEvents = this.eventName.length() > 0;
        // Wrapping the names in commas lets later checks match whole names with contains. For
        // example, a stored "save,getdata" becomes ",save,getdata,", so ",save," matches but
        // ",sav," does not.
        if (this.responseToEvents) {
            this.eventName = ("," + this.eventName + ",");
        }
        //有日志事件处理
        this.eventName = (this.eventName + ProgramEvent.logEvents(param, objectId));
        if (this.eventName.length() > 0) {
            this.responseToEvents = true;
        }
    }

    public JSONPart getModel(Param param) throws Err {
        String programType = param.getStr("programType");
        JSONPart jpart = new JSONPart();
        if (programType.equals("ProgramCrossInput") && this.responseToEvents && this.eventName.contains(",beforegetmodel,")) {
            Event event = new Event("beforegetmodel", this, jpart, param);
            // When a beforegetmodel listener returns false, jpart is returned as the listener left
            // it, and super.getModel is never called.
            if (!ProgramEvent.fire(event)) {
                return jpart;
            }
        }
        // The parent result replaces jpart, so the getmodel event receives, and may change, the
        // same object that is returned.
        jpart = super.getModel(param);
        if (programType.equals("ProgramCrossInput") && this.responseToEvents && this.eventName.contains(",getmodel,")) {
            ProgramEvent.fire(new Event("getmodel", this, jpart, param));
        }
        return jpart;
    }

    public JSONPart getData(Param param) throws Err {
        JSONPart jp = new JSONPart();
        String programType = param.getStr("programType");
        // Short-circuit evaluation means beforegetdata fires only after the other three checks
        // pass. A false result returns jp without reading data.
        if ((programType.equals("ProgramCrossInput")) && (this.responseToEvents) && (this.eventName.contains(",beforegetdata,")) && (!ProgramEvent.fire(new Event("beforegetdata", this, jp, param)))) {
            return jp;
        }
        jp = super.getData(param);
        if ((programType.equals("ProgramCrossInput")) && (this.responseToEvents) && (this.eventName.contains(",getdata,"))) {
            ProgramEvent.fire(new Event("getdata", this, jp, param));
        }
        return jp;
    }

    public void save(Param param) throws Err {
        String programType = param.getStr("programType");
        if (programType.equals("ProgramCrossInput") && this.responseToEvents && this.eventName.contains(",beforesave,")) {
            // A false result from the before-save event cancels the save; the before-update
            // result is still ignored.
            if (!ProgramEvent.fire(new Event("beforesave", this, param))) return;
        }
        super.save(param);
        // The save event fires only after super.save returns normally; an Err thrown by the save
        // skips it.
        if (programType.equals("ProgramCrossInput") && this.responseToEvents && this.eventName.contains(",save,")) {
            ProgramEvent.fire(new Event("save", this, param));
        }
    }

    public void update(Param param) throws Err {
        String programType = param.getStr("programType");
        if (programType.equals("ProgramCrossInput") && this.responseToEvents && this.eventName.contains(",beforeupdate,")) {
            ProgramEvent.fire(new Event("beforeupdate", this, param));
        }
        super.update(param);
        if (programType.equals("ProgramCrossInput") && this.responseToEvents && this.eventName.contains(",update,")) {
            ProgramEvent.fire(new Event("update", this, param));
        }
    }
}
