/*
 * Maps request verbs for an input form onto an Input object and writes JSON back to the client.
 * get joins the model, attachments, defaults or record data into one JSON part, depending on
 * DataPartMode and pageType. delete, put and post call the matching Input operation and then
 * report the outcome. When an existing record is addressed only by its list position, get finds
 * the record id in the list page store kept per session and source page.
 */
package com.drariria.ui.core.input;

import com.drariria.Err;
import com.drariria.ui.core.CustomizeObject;
import com.drariria.ui.core.list.ListPageFactory;
import com.drariria.ui.core.list.ListPageStore;
import com.drariria.ui.core.utils.Actor;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.json.JSONPart;

import java.io.PrintWriter;
import java.util.HashMap;


public class InputActor extends Actor {

    public void get( PrintWriter out, Param param, CustomizeObject custmizeObject ) throws Err {
        String dataPartMode = param.getStr("DataPartMode");
        Input inp = (Input)custmizeObject;
        JSONPart jpart = new JSONPart();
        // An empty DataPartMode, or one containing "model", adds the model. afterGet runs only in
        // that case, before attachments or data are joined.
        if (dataPartMode.length() == 0||(dataPartMode.indexOf("model")!=-1)) {
			jpart.join(inp.getModel(param).cleanJS());
			afterGet( out, param, custmizeObject, jpart );
		}
        // Any mode other than exactly "attach" falls through to defaults or record data, so
        // "model" also gets data here.
        if (dataPartMode.equals("attach")) {
        	jpart.join(inp.getAttach(param));
        }else{
	        if (param.getStr("pageType").equals("new")) {
	        	jpart.join(inp.getDefault(param));
	        }else {
	        	String dataId = param.getStr("dataId");
				int start = param.getInt("start", -1);
				// No explicit record id: resolve it from the list position
				if (dataId.equals("") && start != -1) {
					ListPageFactory LP = ListPageFactory.getInstance();
					String sessionId = param.getRequest().getSession().getId();
					String fromId = param.getStr("fromId");
					// The store key is the session id followed directly by fromId.
					ListPageStore listPageStore = LP.getListPageStore(sessionId
							+ fromId);
					java.util.HashMap<Integer, String> SequenceToPMK = listPageStore
							.getSequenceToPMK();
					if (SequenceToPMK.containsKey(start)) {
						param.put("dataId", SequenceToPMK.get(start));
					} else {
						// On a miss the store reloads around start. The map read afterward is the
						// same object fetched before the reload, so the reload must fill that map
						// for the id to be found.
						listPageStore.reload(param, start);
						param.put("dataId", SequenceToPMK.get(start));
					}
				}
				jpart.join(inp.getData(param));
	        }
        }
        out.print(jpart.toString());
    }

    public void delete( PrintWriter out, Param param, CustomizeObject custmizeObject ) throws Err {
        Input inp = (Input)custmizeObject;
        inp.delete(param);
        report2Client( out, true, null );
    }

    public void put( PrintWriter out, Param param, CustomizeObject custmizeObject ) throws Err {
        Input inp = (Input)custmizeObject;
        inp.update(param);
        report2Client(out, true, null);    	
    }

    public void post( PrintWriter out, Param param, CustomizeObject custmizeObject ) throws Err {
    	if (param.getStr("type").equals("upload")) {
    		Input inp = (Input)custmizeObject;
            JSONPart jp=inp.upload(param);
            report2Client(out,jp);
        	
		}else{
			Input inp = (Input)custmizeObject;
	        inp.save(param);
	        // When save left newDataId in the parameters, the reply carries the new id and export
	        // details instead of a bare success flag.
	        if (param.have("newDataId")) {
				JSONPart jp = new JSONPart(50);
				jp.join("success", true);
				jp.join("dataId", param.get("newDataId"));
				jp.join("exportInfo", param.get("exportInfo"));
				if (param.have("exportTab")) {
					jp.join("exportTab", param.get("exportTab"));
					jp.join("exportItem", param.get("exportItem"));
					jp.join("exportData", param.get("exportData"));
				}
				if(param.have("exportTitle")){
					jp.join("exportTitle", param.get("exportTitle"));
				}
				report2Client(out, jp);
			} else {
				report2Client(out, true, null);
			}
		}
    }

}
