package com.drariria.workflow.util;

import java.io.PrintWriter;
import java.io.Serializable;

/**
 * Interface for objects that can be output in XML format.
 *
 */
public interface XMLizable extends Serializable {
    //~ Static Variables ///////////////////////////////////////////////////////

    public static final String INDENT = "  ";

    //~ Methods ////////////////////////////////////////////////////////////////

    void writeXML(PrintWriter pw, int indent);
}
