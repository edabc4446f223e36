/*
 * Provides the translation table for a single dictionary option, against the plat i18n_index
 * table. load reads the stored key and locale-value rows for that option and tags each row with
 * the option's name. getTranslatable builds candidate rows from the dictionary's options array,
 * and getSystemId finds the system that owns the option's dictionary kind.
 */
package com.drariria.i18n.develop.dict;

import com.drariria.Connection;
import com.drariria.dictionary.Dict;
import com.drariria.dictionary.DictFactory;
import com.drariria.i18n.runtime.I18nUtils;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.Log;
import com.drariria.workbench.ObjectManager;
import com.drariria.workbench.ObjectNode;

public class UpdatableDictDictionary extends UpdatableSubTableDictionary
{
    public UpdatableDictDictionary(String locale, String name)
    {
        super(locale, name);
        // The text after the first colon becomes objectId; with no colon indexOf gives -1, so the
        // whole name is used.
        objectId = name.substring(name.indexOf(":") + 1);
        objectType = "9";
    }

    @Override
    public void load(Param p)
    {
        if (loaded)
            return;
        try
        {
            Connection con = p.getConnection("plat");
            String[] dictOption = con
                    .getRow(
                            "select option_name from $[plat].first_dict  where option_id=?",
                            new String[] { objectId });
            // The option name is embedded as an SQL string literal with single quotes doubled, so
            // "It's" becomes 'It''s'; each row is [index_key, locale value, object_id, option
            // name].
            referenceTable = con
                    .get("select index_key,"
                            + locale
                            + ",object_id,'"
                            + dictOption[0].replace("'", "''")
                            + "' from $[plat].i18n_index where object_id=?",
                            new String[] { objectId });
            // Set only after both queries succeed, so a failure leaves loaded false and the next
            // call retries.
            loaded = true;
        }
        catch (Exception e)
        {
        	e.printStackTrace();
            Log.error("国际化字典载入错误。");
        }
    }

    @Override
    public String[][] getTranslatable(Param param)
    {
        Connection conPlat = param.getConnection("plat");
        Dict dict = DictFactory.getInstance().getDict(conPlat, objectId);
        String[] dictOption = conPlat
                .getRow(
                        "select option_name from $[plat].first_dict  where option_id=?",
                        new String[] { objectId });
        String[][] arr = I18nUtils.getColumn(dict.getOptionsArray(),
                objectId, 1);
        // Each row takes the first two entries of a getColumn row and the option name as its
        // third.
        String[][] rows = new String[arr.length][3];
        for (int i = 0; i < arr.length; i++)
        {
            rows[i][0] = arr[i][0];
            rows[i][1] = arr[i][1];
            rows[i][2] = dictOption[0];
        }
        return rows;
    }
    
    @Override
    public String getSystemId(Param param)
    {
    	Connection conPlat = param.getConnection("plat");
    	String[] dictOption = conPlat
                .getRow(
                "select application_obj_id from $[plat].first_dict a,dict_kind b where a.kind_id=b.kind_id and option_id=?",
                        new String[] { this.objectId });
    	String objectId = dictOption[0];
    	// An application object id of "0" is returned as it is, without a workbench lookup.
    	if("0".equals(objectId)) {
    		return objectId;
    	}
        ObjectNode moduleNode = ObjectManager.getObject(objectId);
        /** 找到系统就要找0级 */
        return moduleNode.upTo(0).getId();
    }
}
