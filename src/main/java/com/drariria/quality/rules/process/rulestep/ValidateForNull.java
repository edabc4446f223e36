/*
 * Checks that required fields hold a value. The constructor keeps only the paths whose Field is
 * required, each with its not-null error level. execute reads each kept path's values from the
 * DataObjectHandler and adds one error per null or empty-string value, one when the handler gives
 * no list, and one system error when reading fails.
 */
package com.drariria.quality.rules.process.rulestep;

import com.drariria.quality.dataobject.objectdef.Field;
import com.drariria.quality.rules.data.DataObjectHandler;
import com.drariria.quality.rules.exception.DataObjectHandlerException;
import com.drariria.quality.rules.exception.ProcessXMLDataException;
import com.drariria.quality.rules.output.RuleErrorObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ValidateForNull implements Rule {

    /**
     * Paths of required fields, fixed at construction, in the key order of the given HashMap.
     */
    String[] ePathList;
    /**
     * Not-null error level per required path, with an entry for every path in ePathList.
     */
    HashMap<String,Integer> errorLevelMap;

    public ValidateForNull(HashMap<String, Field> fieldMap) throws ProcessXMLDataException {
        super();
        processXMLObject(fieldMap);
    }

    @Override
    public ArrayList<RuleErrorObject> execute(DataObjectHandler dataObjHandler) {
        ArrayList<RuleErrorObject> errObj=new ArrayList<RuleErrorObject>();

        for (int i=0;i<ePathList.length;i++)
        {
            int errLevel=errorLevelMap.get(ePathList[i]).intValue();
            try {
                if (ePathList[i] != null) {
                    List valueList = dataObjHandler.getFieldValueList(ePathList[i]);

                    if (valueList != null) {
                        for (int j = 0; j < valueList.size(); j++) {
                            // Example: values ["a", "", null] give two errors, one for the empty
                            // string and one for null; a blank such as " " passes.
                            if ((valueList.get(j) == null) || (valueList.get(j).equals(""))) {
                                errObj.add(new RuleErrorObject(ePathList[i],"空值错误",ePathList[i],"","不能为空",false,errLevel));
                            }
                        }
                    } else{
                        // A missing list counts as one missing value for the path.
                        errObj.add(new RuleErrorObject(ePathList[i],"空值错误","","","不能为空",false,errLevel));
                    }
                } else {
                    errObj.add(new RuleErrorObject(ePathList[i],"空值错误","","","不能为空",false,errLevel));
                }
            } catch (DataObjectHandlerException ex) {
                // The exception's localized message becomes the reason, sysError is true, and the
                // loop goes on with the next path.
                errObj.add(new RuleErrorObject(ePathList[i],"","","",ex.getLocalizedMessage(),true,errLevel));
            }
        }
        return errObj;
    }
    
    public void executeRuleStep(){
        
    }

    private void processXMLObject(HashMap<String,Field> pList) throws ProcessXMLDataException
    {
        ArrayList<String> eList = new ArrayList<String>();
        String ePath;
        Set keys = pList.keySet();
        Iterator rlListItr = keys.iterator();
        Field fld = null;

        errorLevelMap=new HashMap<String,Integer>();

        while (rlListItr.hasNext()) {
            ePath = (String) rlListItr.next();

            if (ePath != null) {
                try {
                    fld = pList.get(ePath);
                    // Keys with a null Field or a Field that is not required are dropped.
                    if (fld != null) {

                        if (fld.isRequired()) {
                            eList.add(ePath);
                            errorLevelMap.put(ePath,fld.getNotNullErrLevel());
                        }
                    }
                } catch (Exception ex) {
                    // Any exception from the Field getters aborts construction.
                    ex.printStackTrace();
                    throw new ProcessXMLDataException(ex);
                }
            }
        }
        // With no required fields the array is empty and execute returns an empty list.
        this.ePathList= new String[eList.size()];
        eList.toArray(ePathList);
    }
}
