/*
 * registerVariable ignores its context, entry, args and property set and returns a new plain
 * Object on each call.
 */
package com.drariria.workflow.util;

import com.opensymphony.module.propertyset.PropertySet;
import com.drariria.workflow.Register;
import com.drariria.workflow.WorkflowContext;
import com.drariria.workflow.spi.WorkflowEntry;

import java.util.Map;

// 注意这个类只是为了实现register接口，没有任何作用
public class EmptyRegister implements Register {
    public Object registerVariable(WorkflowContext context, WorkflowEntry entry, Map args, PropertySet ps) {
        return new Object();
    }
}
