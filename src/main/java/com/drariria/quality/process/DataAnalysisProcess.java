package com.drariria.quality.process;

import com.drariria.quality.dataobject.DataObject;
import com.drariria.quality.rules.data.DBHandler;
import com.drariria.quality.rules.data.DataObjectHandler;
import com.drariria.quality.rules.exception.DBHandlerException;
import com.drariria.quality.rules.exception.ProcessXMLDataException;
import com.drariria.quality.rules.exception.ProfilerRuleException;
import com.drariria.quality.rules.process.rulestep.ProfilerReport;
import com.drariria.quality.rules.process.rulestep.ProfilingPatternFrequencyAnalysis;
import com.drariria.quality.rules.process.rulestep.RuleStep;
import com.drariria.quality.rules.variablelist.VarListProcess;
import com.drariria.quality.schema.DataAnalysisRules;
import com.drariria.quality.schema.ProfilingRuleType;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.bind.JAXBContext;

/**
 * A data analysis rule set (dataAnalysisRules of the rule schema): its cleansing rules as a
 * CleansingProcess, and its profiling rules run over data objects one at a time on the
 * profiler's connection (profilerVariable DBconnection), with their reports written at the end.
 * Of the profiling analyses the pattern frequency analysis is supported; a rule set with a
 * simple or constrained frequency analysis fails to set up profiling.
 */
public class DataAnalysisProcess {

    private final DataAnalysisRules rules;
    private CleansingProcess cleansingProcess;
    private DBHandler dbHandler;
    private final ArrayList<RuleStep> profilerSteps = new ArrayList<RuleStep>();

    public DataAnalysisProcess(String ruleXml) throws ProcessXMLDataException {
        try {
            rules = (DataAnalysisRules) JAXBContext.newInstance(DataAnalysisRules.class).createUnmarshaller()
                    .unmarshal(new StringReader(ruleXml));
        } catch (Exception ex) {
            throw new ProcessXMLDataException("Invalid rule set", ex);
        }
        if (rules.getCleansingRules() != null) {
            cleansingProcess = new CleansingProcess(rules.getCleansingRules());
        }
    }

    /**
     * Null when the rule set has no cleansing rules.
     */
    public CleansingProcess getCleansingProcess() {
        return cleansingProcess;
    }

    /**
     * Sets up the profiling steps for data objects read through the handler.
     */
    public void setDataObjectHandler(DataObjectHandler dataObjHandler) throws ProcessXMLDataException {
        ProfilingRuleType profiling = rules.getProfilingRules();
        if (profiling == null) {
            throw new ProcessXMLDataException("The rule set has no profiling rules");
        }
        if (!profiling.getSimpleFrequencyAnalysis().isEmpty() || !profiling.getConstrainedFrequencyAnalysis().isEmpty()) {
            throw new ProcessXMLDataException("Simple and constrained frequency analyses are not supported");
        }
        if (profiling.getProfilerVariable() == null || profiling.getProfilerVariable().getDBconnection() == null) {
            throw new ProcessXMLDataException("profilerVariable names no DBconnection");
        }
        VarListProcess.addVarList(profiling.getVarList());
        dbHandler = new DBHandler(profiling.getProfilerVariable().getDBconnection(), dataObjHandler);
        profilerSteps.clear();
        for (ProfilingRuleType.PatternFrequencyAnalysis analysis : profiling.getPatternFrequencyAnalysis()) {
            profilerSteps.add(new ProfilingPatternFrequencyAnalysis(analysis, dbHandler));
        }
    }

    /**
     * Records the data object in every profiling step.
     */
    public void profileDataObject(DataObject dobj) throws ProfilerRuleException {
        dbHandler.getDataObjectHandler().setParent(dobj);
        for (RuleStep step : profilerSteps) {
            step.execute(dbHandler);
        }
    }

    /**
     * Writes the report of every profiling step.
     */
    public void writeProfileReports() throws DBHandlerException {
        for (RuleStep step : profilerSteps) {
            ((ProfilerReport) step).getReport(dbHandler);
        }
    }
}
