package com.drariria.workflow.spi;

import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.StoreException;
import com.opensymphony.workflow.query.WorkflowExpressionQuery;
import com.opensymphony.workflow.query.WorkflowQuery;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Persistence contract for workflow entries, their current and history steps and property sets;
 * every storage failure surfaces as StoreException.
 */
public interface WorkflowStore {
    //~ Methods ////////////////////////////////////////////////////////////////

    /**
     *  Set the state of the WorkflowEntry with the specified id
     */
    public void setEntryState(long entryId, int state) throws StoreException;

    /**
     * previousIds names the steps that led here, and is what the created step reports from
     * getPreviousStepIds.
     */
    public Step createCurrentStep(long entryId, int stepId,
			String owner,
                                  Date startDate, Date dueDate,
                                  final String status, long[] previousIds)
                           throws StoreException;

    public WorkflowEntry createEntry(String workflowName, String caller) throws StoreException;




    /**
     *  Find the WorkflowEntry with the specified id
     *
     * @param id the entry id
     */
    public WorkflowEntry findEntry(long id) throws StoreException;
    public void dropEntry(long id) throws StoreException;

    public List query(WorkflowQuery query) throws StoreException;

	//查询表达式
    public List query(WorkflowExpressionQuery expressionQuery) throws StoreException;

    /**
     *  Find any current steps for WorkflowEntry "entryId"
     */
    public List findCurrentSteps(long entryId) throws StoreException;

    /**
     *  Find any historical steps for WorkflowEntry "entryId"
     */
    public List findHistorySteps(long entryId) throws StoreException;

    /**
     *  Initialization method
     */
    public void init(Map props) throws StoreException;

    public Step markFinished(Step step, int actionId, Date finishDate, final String status, String owner)
                      throws StoreException;
    /**
     * Same as the overload above but also takes a comment for the finished step.
     */
    public Step markFinished(Step step, int actionId, Date finishDate, final String status, String owner,String comment)
    throws StoreException;
    /**
     * One property set per entry; Logic reads the dataId and exportItem keys from it.
     */
    public PropertySet getPropertySet(long entryId) throws StoreException;

    /**
     *  Move the current step to history
     */
    public void moveToHistory(Step step) throws StoreException;

}
