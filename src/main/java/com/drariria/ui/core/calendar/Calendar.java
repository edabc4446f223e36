/*
 * Narrows the list contract for calendar views, redeclaring delete, paging, batch update and
 * authorization so actors can call them.
 */
package com.drariria.ui.core.calendar;

import com.drariria.Err;
import com.drariria.ui.core.list.List;
import com.drariria.ui.core.utils.Param;

public interface Calendar extends List {
    @Override
    public void delete(Param param) throws Err;
    
    @Override
    public void fixPaging(Param param);

    @Override
    public void batchupdate(Param param) throws Err;

    @Override
    public void authIt(Param param) throws Err;
}
