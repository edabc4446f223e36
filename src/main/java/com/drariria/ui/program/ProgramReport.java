/*
 * Wraps a report object so that configured program event hooks run around its data, model and
 * delete calls. The constructor looks up the program for PROGRAM-type objects and stores its event
 * names as a comma-delimited list. Each public call fires a before-event, which can cancel the
 * call, then runs the inherited behaviour and fires an after-event. Events fire only when the
 * request's programType is "ProgramReport". getModel also attaches the user's saved search
 * filters.
 */
package com.drariria.ui.program;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.ui.core.report.AbstractReport;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.UserData;
import com.drariria.util.event.Event;
import org.json.JSONArray;
import com.drariria.util.json.JSONPart;
import com.drariria.workbench.ObjectNode;
import com.drariria.workbench.ObjectType;
import com.drariria.workbench.program.Program;
import com.drariria.workbench.program.ProgramFactory;

public class ProgramReport extends AbstractReport {
    private static final long serialVersionUID = 1L;
    protected boolean responseToEvents = false;
    /**
     * Holds the event names with a leading and a trailing comma, so that a contains check on
     * ",name," matches whole names only.
     */
    protected String eventName;
    protected boolean isProgram;

    public ProgramReport(Connection conPlat, ObjectNode obj) throws Err {
        super(obj);
        // For any other object type the program is never loaded, so responseToEvents stays false
        // and eventName stays null. Every check below tests responseToEvents before eventName, so
        // the short-circuit never reads the null.
        if (obj.getType() == ObjectType.PROGRAM) {
            Program prg = ProgramFactory.getInstance().getProgram(conPlat, objectId);
            if (prg == null)
                throw new Err(Err.DEFINED_ERROR, "当前模块（ID：{0}）定制信息丢失", new String[]{objectId}, "如果此对象已经不再使用，则删除此对象的链接。如果对象已经移到别处，请重新链接。否则需要重新定制此对象");
            eventName = ProgramEvent.loadProgramEvent(conPlat, objectId, prg.getEventName().trim());
            responseToEvents = eventName.length() > 0;
            if (responseToEvents)
                eventName = new StringBuilder().append(",").append(eventName).append(",").toString();
        }
    }

    public JSONPart getData(Param param) throws Err {
        JSONPart jp = null;
        String programType = param.getStr("programType");

        // The programType must equal "ProgramReport" exactly, so the same object serving another
        // request type skips every hook.
        if (programType.equals("ProgramReport") && responseToEvents && eventName.contains(",beforegetdata,"))
            if (!ProgramEvent.fire(new Event("beforegetdata", this, jp, param)))
                return jp;

        jp = super.getData(param);

        if (programType.equals("ProgramReport") && responseToEvents && eventName.contains(",getdata,"))
            ProgramEvent.fire(new Event("getdata", this, jp, param));

        return jp;
    }

    public JSONPart getModel(Param param) throws Err {
        JSONPart model = null;
        String programType = param.getStr("programType");

        if (programType.equals("ProgramReport") && responseToEvents && eventName.contains(",beforegetmodel,"))
            if (!ProgramEvent.fire(new Event("beforegetmodel", this, model, param)))
                return model;

        model = super.getModel(param);
        String userId = param.getString("userId");
        JSONArray jarr = new JSONArray();
        // Saved "ListSearch" rows for this user and object become myFilters as a JSON array of
        // string arrays. For example, {{"name","x"}} gives [["name","x"]].
        if (UserData.has(userId, "ListSearch", objectId)) {
            try {
                Object[][] data = UserData.getList(userId, "ListSearch", objectId);
                for (int i = 0; i < data.length; i++) {
                    JSONArray row = new JSONArray();
                    for (int k = 0; k < data[i].length; k++) {
                        row.put(data[i][k].toString());
                    }
                    jarr.put(row);
                }
            } catch (Exception e) {
                // Any failure while reading or converting drops the stored entry. Rows already
                // added stay in jarr, and myFilters is still appended.
                UserData.delete(userId, "ListSearch", objectId);
            }
        }
        model.append("myFilters", jarr.toString());

        if (programType.equals("ProgramReport") && responseToEvents && eventName.contains(",getmodel,"))
            ProgramEvent.fire(new Event("getmodel", this, model, param));

        return model;
    }

    public void delete(Param param) throws Err {
        String programType = param.getStr("programType");

        if (programType.equals("ProgramReport") && responseToEvents && eventName.contains(",beforedelete,"))
            if (!ProgramEvent.fire(new Event("beforedelete", this, param)))
                return;

        super.deleteModel(param);

        if (programType.equals("ProgramReport") && responseToEvents && eventName.contains(",delete,"))
            ProgramEvent.fire(new Event("delete", this, param));
    }


    @Override
    public void destroy(Param param) {
        // Unregisters under the same comma-wrapped eventName that was built in the constructor.
        if (responseToEvents) ProgramEvent.unRegisterProgramEvent(objectId, eventName);
        super.destroy(param);
    }
}
