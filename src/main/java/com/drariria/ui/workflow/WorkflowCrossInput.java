/*
 * Cross-table entry screen for a workflow step that pairs the customized WorkflowList and
 * WorkflowInput objects of objectId, taking its two query ids from the program and its table from
 * the input. The constructor also loads the module's configured event names. getModel, getData,
 * save and update then fire events before and after the inherited behaviour, but only when the
 * request's programType is "WorkflowCrossInput" and that event name is enabled. A false result
 * from a before event cancels getModel, getData and save.
 */
package com.drariria.ui.workflow;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.ui.core.CustomizeFactory;
import com.drariria.ui.core.crossinput.AbstractCrossInput;
import com.drariria.ui.core.input.AbstractInput;
import com.drariria.ui.core.list.AbstractList;
import com.drariria.ui.core.utils.Param;
import com.drariria.ui.program.ProgramEvent;
import com.drariria.util.event.Event;
import com.drariria.util.json.JSONPart;
import com.drariria.workbench.program.Program;
import com.drariria.workbench.program.ProgramFactory;

/**
 * 跨表录入
 */
public class WorkflowCrossInput extends AbstractCrossInput {
    private static final long serialVersionUID = 1L;
    /**
     * Set in the constructor when at least one event name is configured; while it is false, every
     * event check below is skipped.
     */
    protected boolean responseToEvents = false;
    /**
     * Holds the enabled event names wrapped in commas, such as ",beforesave,save,". A test like
     * contains(",save,") therefore matches only the whole name and not "beforesave".
     */
    protected String eventName;

    public WorkflowCrossInput( Param param, String objectId ) throws Err {
        super( objectId );
        Program program = ProgramFactory.getInstance().
                getProgram( param.getConnection( "plat" ), objectId );
        AbstractList list = ( AbstractList ) CustomizeFactory.getCustomizeObject( param, "WorkflowList", objectId );
        list.destroy( param );
        AbstractInput input = ( AbstractInput ) CustomizeFactory.getCustomizeObject( param, "WorkflowInput", objectId );
        input.destroy( param );

        this.queryId1 = program.getQueryId();
        this.queryId2 = program.getSecondQueryId();
        setListInput( list, input );
        this.tableId = input.getTableId();
        //以下：获取定制事件信息
        Connection conPlat = param.getConnection( "plat" );
        Program prg = ProgramFactory.getInstance().getProgram( conPlat, objectId );
        // A module with no program definition is rejected here, before any event names are read.
        if( prg == null ) {
            throw new Err( Err.DEFINED_ERROR, "当前模块（ID：{0}）定制信息丢失", new String[]{ objectId }, "如果此对象已经不再使用，则删除此对象的链接。如果对象已经移到别处，请重新链接。否则需要重新定制此对象" );
        }
        eventName = ProgramEvent.loadProgramEvent( conPlat, this.objectId, prg.getEventName().trim() );
        responseToEvents = eventName.length() > 0;
        if( responseToEvents ) {
            eventName = new StringBuilder( "," ).append( eventName ).append( "," ).toString();
        }
    }

    /**
     * 读取模型
     */
    @Override
    public JSONPart getModel(Param param ) throws Err {
        String programType = param.getStr( "programType" );
        JSONPart jpart = new JSONPart();
        // The beforegetmodel handler receives an empty part. If the handler returns false,
        // whatever it put in that part is returned instead of the inherited model.
        if( programType.equals( "WorkflowCrossInput" ) && responseToEvents && eventName.contains( ",beforegetmodel," ) && !ProgramEvent.fire(
                new com.drariria.util.event.Event( "beforegetmodel", this, jpart, param ) ) ) {
            return jpart;
        }
        jpart = super.getModel(param);
        // The getmodel handler gets the finished model and may change it before it is returned.
        if( programType.equals( "WorkflowCrossInput" ) && responseToEvents && eventName.contains( ",getmodel," ) ) {
            ProgramEvent.fire( new com.drariria.util.event.Event( "getmodel", this, jpart, param ) );
        }
        return jpart;
    }

    /**
     * 读取数据
     *
     * @return JSONPart
     */
    @Override
    public JSONPart getData(Param param) throws Err {
        JSONPart jp = new JSONPart();
        String programType = param.getStr( "programType" );
        // Works like getModel: a false result from beforegetdata returns the handler's part in
        // place of the inherited data.
        if( programType.equals( "WorkflowCrossInput" ) && responseToEvents && eventName.contains( ",beforegetdata," ) && !ProgramEvent.fire(
                new com.drariria.util.event.Event( "beforegetdata", this, jp, param ) ) ) {
            return jp;
        }
        jp = super.getData(param);
        if( programType.equals( "WorkflowCrossInput" ) && responseToEvents && eventName.contains( ",getdata," ) ) {
            ProgramEvent.fire( new com.drariria.util.event.Event( "getdata", this, jp, param ) );
        }
        return jp;
    }

    /**
     * 保存数据
     *
     * @throws Err
     */
    @Override
    public void save(Param param) throws Err {
        String programType = param.getStr( "programType" );
        // A false result from beforesave cancels the save.
        if( programType.equals( "WorkflowCrossInput" ) && responseToEvents && eventName.contains( ",beforesave," ) ) {
            if( !ProgramEvent.fire( new com.drariria.util.event.Event( "beforesave", this, param ) ) ) return;
        }
        super.save(param);
        // The save event fires only after super.save returns normally.
        if( programType.equals( "WorkflowCrossInput" ) && responseToEvents && eventName.contains( ",save," ) ) {
            ProgramEvent.fire( new com.drariria.util.event.Event( "save", this, param ) );
        }
    }

    /**
     * 更新数据
     *
     * @throws Err
     */
    @Override
    public void update(Param param) throws Err {
        String programType = param.getStr( "programType" );
        // Unlike save, the result of this event is not checked, so beforeupdate cannot stop the
        // update.
        if( programType.equals( "WorkflowCrossInput" ) && responseToEvents && eventName.contains( ",beforeupdate," ) ) {
            ProgramEvent.fire( new com.drariria.util.event.Event( "beforeupdate", this, param ) );
        }
        super.update(param);
        if( programType.equals( "WorkflowCrossInput" ) && responseToEvents && eventName.contains( ",update," ) ) {
            ProgramEvent.fire( new com.drariria.util.event.Event( "update", this, param ) );
        }
    }
}
