/*
 * Sets up one pattern-frequency profiling step from its schema object and then feeds and reports
 * on a database table of its own. The constructor reads the sort order, threshold and top-N
 * options, resolves field names through VarListProcess, and has DBHandler create the table and
 * hand back a map, a prepared statement and a field array. execute passes those three back to
 * insertPatternFRQ, and getReport passes the table name, map and options to writeReportPatternFRQ.
 * When the schema object has no field list, no table is created and those three stay null.
 */
package com.drariria.quality.rules.process.rulestep;

import com.drariria.quality.rules.data.DBHandler;
import com.drariria.quality.rules.exception.DBHandlerException;
import com.drariria.quality.rules.exception.ProcessXMLDataException;
import com.drariria.quality.rules.exception.ProfilerRuleException;
import com.drariria.quality.rules.variablelist.VarListProcess;
import com.drariria.quality.schema.FieldListVarType;
import com.drariria.quality.schema.ProfilingRuleType;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;

public class ProfilingPatternFrequencyAnalysis extends RuleStep implements ProfilerReport {
    private  ArrayList<FieldListVarType.Field> patternFrqList;
    private String sortOrder;
    private int threshHold;
    private ProfilingRuleType.PatternFrequencyAnalysis.TopNpattern topNPattern;
    private boolean threshHoldMore;
    private boolean sortOrderIncreasing;
    private String tblName;
    private HashMap<String,String> mapPatternFRQ;
    private PreparedStatement prepStmntPattern;

    private String[] fieldsPatternFRQ;

    /**
     * Shared by all instances and never reset; each construction adds one to it before the table
     * name is built.
     */
    private static int objCount=0;
    public ProfilingPatternFrequencyAnalysis(ProfilingRuleType.PatternFrequencyAnalysis objPatternFrequencyAnalysis,DBHandler dbHandler) throws ProcessXMLDataException {
        super();
        objCount++;
        // Example: the first instance made uses PROFILE_PATTERN_FRQ_1 and the second
        // PROFILE_PATTERN_FRQ_2.
        tblName="PROFILE_PATTERN_FRQ_" + String.valueOf(ProfilingPatternFrequencyAnalysis.objCount);
        processXMLObject(objPatternFrequencyAnalysis,dbHandler);
    }

    private void processXMLObject(ProfilingRuleType.PatternFrequencyAnalysis objPatternFrequencyAnalysis,DBHandler dbHandler) throws ProcessXMLDataException {
        patternFrqList = new ArrayList<FieldListVarType.Field>();

        try {
            topNPattern = objPatternFrequencyAnalysis.getTopNpattern();

            // Options left out of the schema keep Java defaults: sortOrder null, threshold 0, and
            // both flags false.
            if (objPatternFrequencyAnalysis.getSortorder() != null) {
                this.sortOrder = VarListProcess.getVarValue(objPatternFrequencyAnalysis.getSortorder().getFieldName());
                this.sortOrderIncreasing = objPatternFrequencyAnalysis.getSortorder().isIncreasing();
            }

            if (objPatternFrequencyAnalysis.getThreshold() != null) {
                this.threshHold = objPatternFrequencyAnalysis.getThreshold().getValue();
                this.threshHoldMore = objPatternFrequencyAnalysis.getThreshold().isMore();
            }
            
            
            if (objPatternFrequencyAnalysis.getFields() != null) {

                for (ListIterator rlListItr = objPatternFrequencyAnalysis.getFields().getField().listIterator(); rlListItr.hasNext(); ) {
                    FieldListVarType.Field varFld = (FieldListVarType.Field) rlListItr.next();
                    // The resolved name is written back onto the schema Field, so the schema
                    // object is changed in place.
                    varFld.setFieldName(VarListProcess.getVarValue(varFld.getFieldName()));
                    if (varFld != null) {
                        patternFrqList.add(varFld);
                    }
                }

                // Runs only when a field list exists; the map, statement and field array fetched
                // below come from this call.
                dbHandler.createPatternFrequencyTable(tblName, patternFrqList);

                mapPatternFRQ=dbHandler.getMapPatternFRQ();
                prepStmntPattern=dbHandler.getPrepStmntPattern();
                fieldsPatternFRQ=dbHandler.getFieldsPatternFRQ();
            }
        } catch (DBHandlerException ex) {
            // A database failure during setup makes construction fail as a whole.
            throw new ProcessXMLDataException(ex);
        }
    }

    @Override
    public void execute(DBHandler dbHandler) throws ProfilerRuleException {
        try {

            // Relies on the statement, map and fields fetched at construction; if no field list
            // was given, these are null.
            dbHandler.insertPatternFRQ(this.fieldsPatternFRQ,prepStmntPattern,mapPatternFRQ);
        } catch (DBHandlerException ex) {
            throw new ProfilerRuleException(ex);
        }
    }

    @Override
    public void getReport(DBHandler dbHandler) throws DBHandlerException {
        // The report kind is the fixed string "PF"; with a top-N option the count and showall flag
        // are passed too, otherwise the shorter overload is used.
        if (topNPattern != null)
            dbHandler.writeReportPatternFRQ("PF",tblName,mapPatternFRQ,threshHold,threshHoldMore, sortOrderIncreasing, sortOrder, topNPattern.getValue(),topNPattern.isShowall().booleanValue());
        else
            dbHandler.writeReportPatternFRQ("PF",tblName,mapPatternFRQ,threshHold,threshHoldMore, sortOrderIncreasing, sortOrder);
    }
}
