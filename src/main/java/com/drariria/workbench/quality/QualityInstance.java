/*
 * Holds the settings of one quality-check instance as read-only values. The named database link is
 * resolved once at construction through the QualityDbLinkFactory singleton.
 */
package com.drariria.workbench.quality;

import com.drariria.Connection;

/**
 * <strong> 质量检查bean类</strong>
 * 
 */
public class QualityInstance {

    private String instanceId = null;

    private String instanceName = null;

    private String dbLink = null;

    private String conditionType = null;

    private String conditionColumn = null;

    private String conditionQuery = null;

    private String conditionTable = null;

    private String note = null;

    /**
     * Stays null when dbLink is the empty string or when the link lookup fails.
     */
    private QualityDBLink qualityDBLink = null;

    public QualityInstance(Connection con, String instanceId,
            String instanceName, String dbLink, String conditionType,
            String conditionColumn, String conditionQuery, String conditionTable,
            String note) {
        try {
            this.instanceId = instanceId;
            this.instanceName = instanceName;
            this.dbLink = dbLink;
            // An empty link name skips the lookup. A null dbLink throws here, so every field after
            // dbLink stays null.
            if (!dbLink.equals("")) {
                qualityDBLink = QualityDbLinkFactory.getInstance()
                        .getQualityDBLink(con, dbLink);
            }
            this.conditionType = conditionType;
            this.conditionColumn = conditionColumn;
            this.conditionQuery = conditionQuery;
            this.conditionTable = conditionTable;
            this.note = note;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public String getDbLink() {
        return dbLink;
    }

    public String getConditionType() {
        return conditionType;
    }

    public String getConditionColumn() {
        return conditionColumn;
    }

    public String getConditionQuery() {
        return conditionQuery;
    }

    public String getConditionTable() {
        return conditionTable;
    }

    public String getNote() {
        return note;
    }

    public QualityDBLink getQualityDBLink() {
        return qualityDBLink;
    }

}
