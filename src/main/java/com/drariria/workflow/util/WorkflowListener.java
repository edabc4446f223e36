package com.drariria.workflow.util;

import com.opensymphony.workflow.WorkflowException;
import com.drariria.workflow.spi.WorkflowEntry;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote listener that is notified when the state of a workflow entry changes.
 *
 */
public interface WorkflowListener extends Remote {
    /**
     * Invoked when the state of an entry changes.
     *
     * @param entry entry instance whose state changed.
     * @throws RemoteException
     * @throws WorkflowException
     */
    void stateChanged(WorkflowEntry entry) throws RemoteException, WorkflowException;
}
