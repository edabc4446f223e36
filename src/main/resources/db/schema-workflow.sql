-- Workflow engine (com.drariria.workflow): definitions of the workbench's workflow instances
-- (read by loader.JDBCWorkflowFactory on connection "plat") and the store of entries, steps and
-- their property sets (spi.jdbc.JDBCWorkflowStore on connection "work"; names in osworkflow.xml).

CREATE TABLE IF NOT EXISTS workflow_instance (
    instance_id     varchar(64) PRIMARY KEY,
    workflowid      varchar(64),
    instance_name   varchar(255),
    difination_body text,
    description     varchar(1000)
);

CREATE SEQUENCE IF NOT EXISTS wfentry_seq;
CREATE SEQUENCE IF NOT EXISTS wfstep_seq;

CREATE TABLE IF NOT EXISTS wfentry (
    id     bigint PRIMARY KEY,
    name   varchar(128),
    state  integer,
    caller varchar(255),
    title  varchar(1000)
);

CREATE TABLE IF NOT EXISTS currentstep (
    id          bigint PRIMARY KEY,
    entry_id    bigint,
    step_id     integer,
    action_id   integer,
    owner       varchar(1000),
    start_date  timestamp,
    finish_date timestamp,
    due_date    timestamp,
    status      varchar(255),
    caller      varchar(255),
    comments    text
);
CREATE INDEX IF NOT EXISTS currentstep_entry ON currentstep (entry_id);

CREATE TABLE IF NOT EXISTS historystep (
    id          bigint PRIMARY KEY,
    entry_id    bigint,
    step_id     integer,
    action_id   integer,
    owner       varchar(1000),
    start_date  timestamp,
    finish_date timestamp,
    due_date    timestamp,
    status      varchar(255),
    caller      varchar(255),
    comments    text
);
CREATE INDEX IF NOT EXISTS historystep_entry ON historystep (entry_id);

CREATE TABLE IF NOT EXISTS currentstep_prev (
    id          bigint,
    previous_id bigint,
    PRIMARY KEY (id, previous_id)
);

CREATE TABLE IF NOT EXISTS historystep_prev (
    id          bigint,
    previous_id bigint,
    PRIMARY KEY (id, previous_id)
);

CREATE TABLE IF NOT EXISTS os_propertyentry (
    global_key   varchar(255),
    item_key     varchar(255),
    item_type    integer,
    string_value text,
    data_value   bytea,
    PRIMARY KEY (global_key, item_key)
);

-- The workbench's workflow definitions (com.drariria.workbench.workflow.Workflow/WorkflowAct): a
-- workflow (object_base type 16) with its definition body, its acts (type 17) and the
-- dept/role rights on its instances (roleid '-9': the dept itself, '-99': the dept and its children).
CREATE TABLE IF NOT EXISTS workflow_base (
    object_id          varchar(36) PRIMARY KEY,
    workflowlogic_name varchar(255),
    workflowphy_name   varchar(255),
    save_record        varchar(5),
    program_init       varchar(255),
    note               varchar(1000),
    workflow_type      varchar(36),
    title_pattern      varchar(1000),
    difination_body    text
);

CREATE TABLE IF NOT EXISTS workflowact (
    object_id   varchar(36) PRIMARY KEY,
    act_name    varchar(255),
    frame_type  varchar(10),
    main_frame  varchar(36),
    upper_frame varchar(36),
    lower_frame varchar(36),
    up_height   varchar(20),
    down_height varchar(20),
    act_pname   varchar(255),
    note        varchar(1000)
);

CREATE TABLE IF NOT EXISTS workflowauth (
    instance_id varchar(64),
    deptid      varchar(36),
    roleid      varchar(36)
);

-- A workflow instance's form rows as JSON per token (read by the ui.workflow programs, ExcelTemplate and NotifyUtils).
CREATE TABLE IF NOT EXISTS data_store (
    instance_id   varchar(64),
    random_string varchar(64),
    parent_table  varchar(36),
    table_id      varchar(36),
    parent_key    varchar(1000),
    data_id       varchar(1000),
    json_data     text,
    file_data     bytea,
    clob_data     text,
    title         varchar(1000),
    valid         varchar(5),
    entry_date    timestamp
);

-- The random token of a user's unfinished form data on a workflow instance (read by ui.workflow.RandomStore).
CREATE TABLE IF NOT EXISTS wflist_store (
    user_id       varchar(36),
    instance_id   varchar(64),
    random_string varchar(64),
    PRIMARY KEY (user_id, instance_id)
);
