/*
 * Serves request verbs for a calendar control. Reads print model and/or data JSON to the writer,
 * deletes and puts delegate to the calendar, and posts save a profile only for program calendars.
 * Get, delete and put cast the object to Calendar.
 */
package com.drariria.ui.core.calendar;

import com.drariria.Err;
import com.drariria.Lanbeza;
import com.drariria.ui.core.CustomizeObject;
import com.drariria.ui.core.utils.Actor;
import com.drariria.ui.core.utils.Param;
import com.drariria.ui.program.ProgramCalendar;
import com.drariria.util.json.JSONPart;

import java.io.PrintWriter;

public class CalendarActor extends Actor {
    @Override
    public void get(PrintWriter out, Param param, CustomizeObject custmizeObject) throws Err {
        Calendar calendar = (Calendar) custmizeObject;
        String dataPartMode = param.getStr("DataPartMode");
        // Mode 'puredata' prints the bare data from getData, with no model; fixPaging is called
        // before getData here as in the other branch.
        if (dataPartMode.equals("puredata")) {
            // 只输出数据
            calendar.fixPaging(param);

            out.print(calendar.getData(param).getBuilder());
        } else {
            // 根据settings拼出所有的配置信息。
            JSONPart jpart = new JSONPart();

            // An empty mode, or one containing 'model', adds the model; e.g. 'model,data' yields
            // both, 'data' yields only data.
            if (dataPartMode.length() == 0 || dataPartMode.indexOf("model") != -1) {
                jpart.join(calendar.getModel(param).cleanJS());
                afterGet(out, param, custmizeObject, jpart);
            }

            calendar.fixPaging(param);

            Lanbeza lanbeza = (Lanbeza) param.get("lanbeza");
            String action = lanbeza.getStr("action");
            // When no data is requested, the audit and dataload actions only run authIt and add
            // nothing to the output.
            if (dataPartMode.indexOf("data") != -1) {
                jpart.join(calendar.getData(param));
            } else if (action.equals("%audit") || action.equals("%dataload")) {
                calendar.authIt(param);
            }

            out.print(jpart);
        }
    }

    @Override
    public void delete(PrintWriter out, Param param, CustomizeObject custmizeObject) throws Err {
        ((Calendar) custmizeObject).delete(param);
    }

    @Override
    public void put(PrintWriter out, Param param, CustomizeObject custmizeObject) throws Err {
        ((Calendar) custmizeObject).batchupdate(param);
    }

    @Override
    public void doPost(PrintWriter out, Param param, CustomizeObject custmizeObject) {
        if (custmizeObject instanceof ProgramCalendar) {
            ((ProgramCalendar) custmizeObject).saveProfile(param);
        }
    }
}
