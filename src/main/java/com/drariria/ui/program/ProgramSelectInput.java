/*
 * Wraps a select-input object so that program event hooks run around getting its model and data
 * and around saving. The constructor loads the program and copies its title, table id and query
 * id, then builds a comma-wrapped list of event names. initialize can add more events later. Each
 * hooked call fires a before-event that can cancel it, then the inherited call, then an
 * after-event. Hooks fire only when the request's programType is "ProgramSelectInput". createSql
 * narrows the inherited SQL with a program condition.
 */
package com.drariria.ui.program;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.database.MetaFactory;
import com.drariria.ui.core.selectinput.AbstractSelectInput;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.NavgatorHandler;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.event.Event;
import com.drariria.util.json.JSONPart;
import com.drariria.workbench.program.Program;
import com.drariria.workbench.program.ProgramFactory;

public class ProgramSelectInput extends AbstractSelectInput {
    private static final long serialVersionUID = 1L;
    protected boolean responseToEvents = false;
    protected String eventName;

    public ProgramSelectInput(Connection conPlat, String objId) throws Err {
        super(objId);
        Program prg = ProgramFactory.getInstance().getProgram(conPlat, objId);

        title = "模块";
        if (prg == null)
            throw new Err(Err.DEFINED_ERROR, "当前模块（ID：{0}）定制信息丢失", new String[]{objId}, "如果此对象已经不再使用，则删除此对象的链接。如果对象已经移到别处，请重新链接。否则需要重新定制此对象");
        // These fields drive the inherited select input. tableId is also used by createSql to look
        // up table metadata.
        lname = prg.getTitle();
        tableId = prg.getTabId();
        queryId = prg.getQueryId();

        eventName = ProgramEvent.loadProgramEvent(conPlat, objectId, prg.getEventName().trim());
        responseToEvents = eventName.length() > 0;
        if (responseToEvents)
            eventName = new StringBuilder().append(",").append(eventName).append(",").toString();
    }

    @Override
    public JSONPart getModel(Param param) throws Err {
        String programType = param.getStr("programType");

        JSONPart jpart = new JSONPart();
        if (programType.equals("ProgramSelectInput") && responseToEvents && eventName.contains(",beforegetmodel,"))
            if (!ProgramEvent.fire(new Event("beforegetmodel", this, jpart, param)))
                return jpart;

        jpart = super.getModel(param);

        if (programType.equals("ProgramSelectInput") && responseToEvents && eventName.contains(",getmodel,"))
            ProgramEvent.fire(new Event("getmodel", this, jpart, param));

        return jpart;
    }

    public void initialize(Param param) throws Err {
        super.initialize(param);
        // Appends events logged for this request to the list from the constructor. If the
        // constructor found none, eventName starts empty, and responseToEvents becomes true as
        // soon as anything is appended.
        eventName += ProgramEvent.logEvents(param, this.objectId);
        if (eventName.length() > 0)
            this.responseToEvents = true;
    }

    public JSONPart getData(Param param) throws Err {
        JSONPart jp = new JSONPart();
        String programType = param.getStr("programType");

        // The before-event receives the empty jp. A false result returns that empty part and skips
        // the inherited query.
        if (programType.equals("ProgramSelectInput") && responseToEvents && eventName.contains(",beforegetdata,")) {
            if (!ProgramEvent.fire(new Event("beforegetdata", this, jp, param)))
                return jp;
        }

        jp = super.getData(param);

        if (programType.equals("ProgramSelectInput") && responseToEvents && eventName.contains(",getdata,"))
            ProgramEvent.fire(new Event("getdata", this, jp, param));

        return jp;
    }

    @Override
    public void saveAndUpdate(Param param) throws Err {
        String programType = param.getStr("programType");
        // Like the other before-events, a false result from beforesave cancels the save.
        if (programType.equals("ProgramSelectInput") && responseToEvents && eventName.contains(",beforesave,"))
            if (!ProgramEvent.fire(new Event("beforesave", this, param)))
                return;

        super.saveAndUpdate(param);

        // Runs only after super.saveAndUpdate returns normally. An Err thrown by the save skips
        // this event.
        if (programType.equals("ProgramSelectInput") && responseToEvents && eventName.contains(",save,"))
            ProgramEvent.fire(new Event("save", this, param));
    }

    @Override
    protected String createSql(Param param, String sql) {
        // Takes the inherited SQL text and appends a where condition built from the request, the
        // metadata of tableId and this object's id.
        StringBuilder sb = new StringBuilder(sql);
        CoreUtils.appendWhereClause(sb, NavgatorHandler.generateProgramCondition(param,
                MetaFactory.getObject(tableId),
                objectId, null), false);
        return sb.toString();
    }
}
