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
