package com.drariria.workflow.loader;

import com.evdedex.EasyConnection;
import com.evdedex.sql.ConnectionManager;
import com.opensymphony.workflow.FactoryException;
import com.opensymphony.workflow.loader.AbstractWorkflowFactory;
import com.opensymphony.workflow.loader.WorkflowDescriptor;
import com.opensymphony.workflow.loader.WorkflowLoader;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.Map;

/**
 * Workflow definitions of the platform: the XML body (difination_body) of each workflow instance
 * in $[plat].workflow_instance, named by its instance_id. Parsed definitions are kept in one
 * cache shared by every factory object: initDone loads them all when the cache is empty,
 * getWorkflow loads a missing one, removeWorkflow forgets one and destroy forgets all.
 */
public class JDBCWorkflowFactory extends AbstractWorkflowFactory {

    /**
     * A static Hashtable, so one synchronized cache is shared by every factory object and thread.
     * It maps instance_id to the parsed WorkflowDescriptor.
     */
    private static final Map workflows = new Hashtable();
    private static JDBCWorkflowFactory instance = null;

    /**
     * The same object is returned until destroy, which also clears the cache.
     */
    public static synchronized JDBCWorkflowFactory newInstance() {
        if (instance == null) {
            instance = new JDBCWorkflowFactory();
        }
        return instance;
    }

    public static synchronized void destroy() {
        workflows.clear();
        instance = null;
    }

    public void initDone() throws FactoryException {
        // A non-empty cache counts as loaded. So once getWorkflow has cached a single definition,
        // initDone loads nothing, and the others load one by one in getWorkflow.
        if (!workflows.isEmpty()) {
            return;
        }
        String[][] rows = query("select instance_id,difination_body from $[plat].workflow_instance", new String[0]);
        for (int i = 0; i < rows.length; i++) {
            // Instances without a body are skipped. One invalid body fails the whole load, and the
            // entries put before it stay cached.
            if (rows[i][1] != null) {
                workflows.put(rows[i][0], parse(rows[i][0], rows[i][1]));
            }
        }
    }

    /**
     * Returns null for a name with no definition.
     */
    public WorkflowDescriptor getWorkflow(String name) throws FactoryException {
        WorkflowDescriptor descriptor = (WorkflowDescriptor) workflows.get(name);
        if (descriptor == null) {
            String[][] rows = query("select instance_id,difination_body from $[plat].workflow_instance where instance_id=?",
                    new String[]{name});
            // A missing row or a null body gives null and caches nothing, so the next call queries
            // again.
            if (rows.length == 0 || rows[0][1] == null) {
                return null;
            }
            descriptor = parse(name, rows[0][1]);
            workflows.put(name, descriptor);
        }
        return descriptor;
    }

    public String[] getWorkflowNames() throws FactoryException {
        // Names come from the table, not the cache, so they include instances that have no
        // definition yet.
        String[][] rows = query("select instance_id from $[plat].workflow_instance", new String[0]);
        String[] names = new String[rows.length];
        for (int i = 0; i < rows.length; i++) {
            names[i] = rows[i][0];
        }
        return names;
    }

    /**
     * Forgets the parsed definition; the stored one stays for the workbench to delete.
     */
    public boolean removeWorkflow(String name) throws FactoryException {
        return workflows.remove(name) != null;
    }

    /**
     * Writes the definition into the instance's row, which must exist; with replace false an
     * instance that already has a definition keeps it.
     */
    public boolean saveWorkflow(String name, WorkflowDescriptor descriptor, boolean replace) throws FactoryException {
        // With replace false, an existing definition stops the save. This check may itself load
        // and cache the stored definition.
        if (!replace && getWorkflow(name) != null) {
            return false;
        }
        StringWriter xml = new StringWriter();
        PrintWriter out = new PrintWriter(xml);
        out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        // The header and DOCTYPE make the stored body a complete document that parse() can read
        // back.
        out.println("<!DOCTYPE workflow PUBLIC \"-//OpenSymphony Group//DTD OSWorkflow 2.7//EN\" "
                + "\"http://www.opensymphony.com/osworkflow/workflow_2_7.dtd\">");
        descriptor.writeXML(out, 0);
        out.flush();
        EasyConnection con = connection();
        try {
            // Zero updated rows means no such instance. Nothing is inserted and the cache stays
            // unchanged.
            if (con.exec("update $[plat].workflow_instance set difination_body=? where instance_id=?",
                    new String[]{xml.toString(), name}) == 0) {
                return false;
            }
        } catch (Exception e) {
            throw new FactoryException("Cannot save workflow " + name, e);
        }
        // The cache keeps this descriptor object, and only after the update succeeded.
        workflows.put(name, descriptor);
        return true;
    }

    private static WorkflowDescriptor parse(String name, String body) throws FactoryException {
        try {
            // The body is encoded as UTF-8, matching the declaration saveWorkflow writes.
            return WorkflowLoader.load(new ByteArrayInputStream(body.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new FactoryException("Invalid workflow " + name, e);
        }
    }

    private static String[][] query(String sql, String[] params) throws FactoryException {
        try {
            return connection().query(sql, params);
        } catch (Exception e) {
            throw new FactoryException("Cannot read workflows", e);
        }
    }

    private static EasyConnection connection() throws FactoryException {
        try {
            // Every query uses the "plat" connection of the current ConnectionManager.
            return ConnectionManager.currentManager().getConnection("plat");
        } catch (Exception e) {
            throw new FactoryException("Cannot open connection plat", e);
        }
    }
}
