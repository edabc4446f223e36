/*
 * Extends a runtime dictionary with editing operations: clearing, bulk creating and updating
 * entries, finding and removing per-locale dictionaries, and listing translatable items.
 */
package com.drariria.i18n.develop.dict;

import com.drariria.i18n.runtime.dict.I18nDict;
import com.drariria.ui.core.utils.Param;

import java.util.Map;

public interface Updatable extends I18nDict
{

    void destroy(Param p);

    void create(Param p, String[][] values);

    void update(Param p, Map<String, String> map);

    I18nDict[] findAllDictionary(String locale);

    void removeAllDictionary(Param p, String locale);

    String[][] getTranslatable(Param p);

}
