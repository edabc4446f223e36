package com.drariria.quality.process;

import com.drariria.quality.rules.exception.ProcessXMLDataException;
import com.drariria.quality.schema.DataAnalysisRules;

import java.io.StringReader;

import javax.xml.bind.JAXBContext;

/**
 * A data analysis rule set (dataAnalysisRules of the rule schema): its cleansing rules as a
 * CleansingProcess.
 */
public class DataAnalysisProcess {

    private final DataAnalysisRules rules;
    private CleansingProcess cleansingProcess;

    public DataAnalysisProcess(String ruleXml) throws ProcessXMLDataException {
        try {
            // Any parse failure, or a root of another type, fails with "Invalid rule set".
            rules = (DataAnalysisRules) JAXBContext.newInstance(DataAnalysisRules.class).createUnmarshaller()
                    .unmarshal(new StringReader(ruleXml));
        } catch (Exception ex) {
            throw new ProcessXMLDataException("Invalid rule set", ex);
        }
        // A rule set without cleansing rules leaves the process null; a created process still
        // needs setDataObjectHandler before it runs.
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
}
