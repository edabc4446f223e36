/*
 * Contract for profiling steps that write a report through the given DBHandler, failing with
 * DBHandlerException.
 */
package com.drariria.quality.rules.process.rulestep;

import com.drariria.quality.rules.data.DBHandler;
import com.drariria.quality.rules.exception.DBHandlerException;

public interface ProfilerReport {
    public abstract void getReport(DBHandler dbHandler) throws DBHandlerException;

}
