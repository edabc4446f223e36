/*
 * Adds to the engine's JDBC store a caller per entry and a comment per finished step, each written
 * by its own statement after the engine's SQL. BasicWorkflow hands the engine a copy made by bind,
 * and engine methods that carry no caller or comment use that copy's fields. A comment goes from
 * markFinished, which writes it on the current row and on the step object, to moveToHistory, which
 * reads it from that object. The step passed on must therefore be the SimpleStep this store
 * returned. Reads wrap the engine's results in the project's types with the extra column filled.
 */
package com.drariria.workflow.spi.jdbc;

import com.drariria.propertyset.JDBCPropertySet;
import com.drariria.workflow.spi.SimpleStep;
import com.drariria.workflow.spi.SimpleWorkflowEntry;
import com.drariria.workflow.spi.Step;
import com.drariria.workflow.spi.WorkflowStore;
import com.evdedex.EasyConnection;
import com.evdedex.sql.ConnectionManager;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.StoreException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The engine's JDBC store on one of the platform's connections (property "connection", default
 * "work"). Table names and sequences come from osworkflow.xml and may name the connection's
 * schema as $[work]. Beside the engine's columns it keeps the caller who started an entry
 * (wfentry.caller) and the comment of a finished step (currentstep/historystep.comments), and
 * each entry's property set in the table of property "propertyset.table".
 */
public class JDBCWorkflowStore extends com.opensymphony.workflow.spi.jdbc.JDBCWorkflowStore
        implements WorkflowStore, Cloneable {

    /**
     * Replaced by the "connection" property in init; every statement of this store runs on this
     * named connection.
     */
    private String connectionName = "work";
    private String propertyTable;
    /** Caller and comment bound by bind(); used where the engine's calls carry neither. */
    private String caller;
    private String comment;

    /**
     * super.init must run first, since it sets the table and sequence names rewritten below. The
     * connection name is read before getConnection so that the named connection does the
     * rewriting.
     */
    public void init(Map props) throws StoreException {
        super.init(props);
        if (props.get("connection") != null) {
            connectionName = (String) props.get("connection");
        }
        try {
            // The cast needs the manager to return an EasyConnection, whose parseSql resolves
            // placeholders such as $[work] once here rather than in each statement.
            EasyConnection con = (EasyConnection) getConnection();
            entryTable = con.parseSql(entryTable);
            currentTable = con.parseSql(currentTable);
            historyTable = con.parseSql(historyTable);
            currentPrevTable = con.parseSql(currentPrevTable);
            historyPrevTable = con.parseSql(historyPrevTable);
            entrySequence = con.parseSql(entrySequence);
            stepSequence = con.parseSql(stepSequence);
            String table = (String) props.get("propertyset.table");
            // Property sets default to table os_propertyentry.
            propertyTable = con.parseSql(table == null ? "os_propertyentry" : table);
        } catch (SQLException e) {
            throw new StoreException("Cannot open connection " + connectionName, e);
        }
    }

    /**
     * The connection of this thread's connection manager; the store leaves it open for the
     * manager to release.
     */
    protected Connection getConnection() throws SQLException {
        // Each call asks the manager again, and the store never closes the result: cleanup below
        // is always given null for it.
        return ConnectionManager.currentManager().getConnection(connectionName);
    }

    /**
     * A copy of this store that records the given caller on the entries it creates and the given
     * comment on the steps it finishes.
     */
    public JDBCWorkflowStore bind(String caller, String comment) {
        // Object.clone copies every field, so the copy keeps the resolved names and the connection
        // name, and only caller and comment differ; the receiver keeps its own values.
        try {
            JDBCWorkflowStore store = (JDBCWorkflowStore) clone();
            store.caller = caller;
            store.comment = comment;
            return store;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public com.opensymphony.workflow.spi.WorkflowEntry createEntry(String workflowName) throws StoreException {
        // On an unbound store this passes a null caller.
        return createEntry(workflowName, caller);
    }

    public SimpleWorkflowEntry createEntry(String workflowName, String caller) throws StoreException {
        com.opensymphony.workflow.spi.WorkflowEntry entry = super.createEntry(workflowName);
        // The engine has inserted the row; this sets its caller by id.
        update("UPDATE " + entryTable + " SET caller = ? WHERE " + entryId + " = ?", caller, entry.getId());
        return new SimpleWorkflowEntry(entry.getId(), workflowName, entry.getState(), caller);
    }

    public SimpleWorkflowEntry findEntry(long id) throws StoreException {
        com.opensymphony.workflow.spi.WorkflowEntry entry = super.findEntry(id);
        // select maps id to caller, so a missing row or a null column gives a null caller.
        String caller = (String) select("SELECT " + entryId + ", caller FROM " + entryTable + " WHERE "
                + entryId + " = ?", id).get(id);
        return new SimpleWorkflowEntry(id, entry.getWorkflowName(), entry.getState(), caller);
    }

    public void dropEntry(long id) throws StoreException {
        // Deletes dependents first: property values, then the previous-step links of current and
        // history steps (found through their step ids), then the steps, then the entry row.
        PropertySet ps = getPropertySet(id);
        for (Iterator it = ps.getKeys().iterator(); it.hasNext();) {
            ps.remove((String) it.next());
        }
        update("DELETE FROM " + currentPrevTable + " WHERE " + stepId + " IN (SELECT " + stepId + " FROM "
                + currentTable + " WHERE " + stepEntryId + " = ?)", id);
        update("DELETE FROM " + historyPrevTable + " WHERE " + stepId + " IN (SELECT " + stepId + " FROM "
                + historyTable + " WHERE " + stepEntryId + " = ?)", id);
        update("DELETE FROM " + currentTable + " WHERE " + stepEntryId + " = ?", id);
        update("DELETE FROM " + historyTable + " WHERE " + stepEntryId + " = ?", id);
        update("DELETE FROM " + entryTable + " WHERE " + entryId + " = ?", id);
    }

    public SimpleStep createCurrentStep(long entryId, int wfStepId, String owner, Date startDate, Date dueDate,
                                        String status, long[] previousIds) throws StoreException {
        // A fresh step has no comment; markFinished adds one.
        return new SimpleStep(super.createCurrentStep(entryId, wfStepId, owner, startDate, dueDate, status,
                previousIds), null);
    }

    public List findCurrentSteps(long entryId) throws StoreException {
        // Comments come from one extra query per table, matched by step id.
        return withComments(super.findCurrentSteps(entryId), currentTable, entryId);
    }

    public List findHistorySteps(long entryId) throws StoreException {
        return withComments(super.findHistorySteps(entryId), historyTable, entryId);
    }

    public SimpleStep markFinished(com.opensymphony.workflow.spi.Step step, int actionId,
            Date finishDate, String status, String caller) throws StoreException {
        // The engine's caller argument becomes the owner and the bound comment is added. The step
        // must be this store's SimpleStep, or the casts throw ClassCastException.
        return markFinished((Step) step, actionId, finishDate, status, caller, comment);
    }

    public SimpleStep markFinished(Step step, int actionId, Date finishDate, String status, String owner)
            throws StoreException {
        return markFinished(step, actionId, finishDate, status, owner, comment);
    }

    public SimpleStep markFinished(Step step, int actionId, Date finishDate, String status, String owner,
                                   String comment) throws StoreException {
        SimpleStep finished = (SimpleStep) step;
        super.markFinished(finished, actionId, finishDate, status, owner);
        // A null comment leaves both the column and the step's earlier comment as they were.
        if (comment != null) {
            // Written on the current row and on the step object; moveToHistory reads the object,
            // not the row.
            update("UPDATE " + currentTable + " SET comments = ? WHERE " + stepId + " = ?", comment, finished.getId());
            finished.setComment(comment);
        }
        return finished;
    }

    public void moveToHistory(com.opensymphony.workflow.spi.Step step) throws StoreException {
        super.moveToHistory(step);
        // Only steps of this project's Step type carry a comment; any other step moves with none
        // written.
        String comment = step instanceof Step ? ((Step) step).getComment() : null;
        if (comment != null) {
            update("UPDATE " + historyTable + " SET comments = ? WHERE " + stepId + " = ?", comment, step.getId());
        }
    }

    public void moveToHistory(Step step) throws StoreException {
        // The cast selects the engine-type overload above; without it this method would call
        // itself.
        moveToHistory((com.opensymphony.workflow.spi.Step) step);
    }

    public PropertySet getPropertySet(long entryId) {
        // Entry 42 gets "osff_42", so each entry has its own property set in the configured table
        // on this store's connection.
        return new JDBCPropertySet(connectionName, propertyTable, "osff_" + entryId);
    }

    private List withComments(List steps, String table, long entryId) throws StoreException {
        Map comments = select("SELECT " + stepId + ", comments FROM " + table + " WHERE " + stepEntryId + " = ?",
                entryId);
        // Builds new SimpleStep copies in the engine's order; a step with no row or a null
        // comments column gets a null comment.
        List result = new ArrayList(steps.size());
        for (Iterator it = steps.iterator(); it.hasNext();) {
            com.opensymphony.workflow.spi.Step step = (com.opensymphony.workflow.spi.Step) it.next();
            // getId is boxed to Long, matching the Long keys that select stores from getLong.
            result.add(new SimpleStep(step, (String) comments.get(step.getId())));
        }
        return result;
    }

    /**
     * Runs a query of two columns, a numeric id and a text, into a map id -> text.
     */
    private Map select(String sql, long id) throws StoreException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().prepareStatement(sql);
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            Map result = new HashMap();
            while (rs.next()) {
                result.put(rs.getLong(1), rs.getString(2));
            }
            return result;
        } catch (SQLException e) {
            throw new StoreException("Error running " + sql, e);
        } finally {
            // Closes only the statement and the result set; the connection stays with the manager.
            cleanup(null, stmt, rs);
        }
    }

    private void update(String sql, Object... params) throws StoreException {
        PreparedStatement stmt = null;
        try {
            stmt = getConnection().prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            // The row count is not checked, so an update that matches no row changes nothing and
            // raises no error.
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new StoreException("Error running " + sql, e);
        } finally {
            cleanup(null, stmt, null);
        }
    }
}
