package com.drariria.workflow.spi;

/**
 * A stored step as the JDBC store hands it out: the engine's simple step plus the comment given
 * when the step was finished.
 */
public class SimpleStep extends com.opensymphony.workflow.spi.SimpleStep implements Step {

    private static final long serialVersionUID = 1L;

    private String comment;

    /**
     * Copies a step read or created by the engine's store, adding its comment.
     */
    public SimpleStep(com.opensymphony.workflow.spi.Step step, String comment) {
        // Every field the engine's step takes is passed on, so the copy answers the engine's
        // getters like the original; comment may be null.
        super(step.getId(), step.getEntryId(), step.getStepId(), step.getActionId(), step.getOwner(),
              step.getStartDate(), step.getFinishDate(), step.getDueDate(), step.getStatus(),
              step.getPreviousStepIds(), step.getCaller());
        this.comment = comment;
    }

    public String getComment() {
        return comment;
    }

    /**
     * Called by the store's markFinished after it writes the comment to the step's row.
     */
    public void setComment(String comment) {
        this.comment = comment;
    }
}
