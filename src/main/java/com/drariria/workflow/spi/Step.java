package com.drariria.workflow.spi;

import java.util.Date;

/**
 * Read-only view of a stored step; the entry id ties it to its workflow instance and the previous
 * ids to the steps before it.
 */
public interface Step {
    //~ Methods ////////////////////////////////////////////////////////////////

    public int getActionId();

    public String getCaller();
    public String getOwner();
public String getComment();
    public Date getDueDate();

    public long getEntryId();

    public Date getFinishDate();

    public long getId();


    /**
     * Gets the ids of the previous steps for this step.
     *
     * @return an array of the previous step ids.
     */
    public long[] getPreviousStepIds();
    public int getStepId();
    public Date getStartDate();


    public String getStatus();
}
