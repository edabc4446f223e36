-- Data quality (com.drariria.quality): the pattern frequency reports that profiling writes through
-- rules.data.DBHandler on the connection its rule set names (profilerVariable DBconnection).
-- The work tables PROFILE_PATTERN_FRQ_n are created by the profiler itself.

CREATE TABLE IF NOT EXISTS quality_profile_result (
    report_type  varchar(16),
    report_table varchar(64),
    field_name   varchar(255),
    pattern      varchar(4000),
    frequency    integer,
    rank_no      integer
);
CREATE INDEX IF NOT EXISTS quality_profile_result_table ON quality_profile_result (report_type, report_table);

-- The workbench's quality checks (com.drariria.workbench.quality, object_base type 37): the checked
-- table and rule set (script_content, a dataAnalysisRules document), the column rules of the base
-- validation, the instances (condition_type 0: the instance's own condition, 1: keys of a foreign
-- table, 2: keys from a query) with their rights and database links.
CREATE TABLE IF NOT EXISTS quality_base (
    object_id      varchar(36) PRIMARY KEY,
    logic_name     varchar(255),
    name           varchar(255),
    tab_id         varchar(36),
    quality_type   varchar(36),
    inte           varchar(5),
    note_template  varchar(4000),
    have_script    varchar(5),
    note           varchar(1000),
    script_content text
);

CREATE TABLE IF NOT EXISTS quality_rule (
    quality_id         varchar(36),
    col_id             varchar(36),
    seq                int DEFAULT 0,
    min_value          varchar(255),
    max_value          varchar(255),
    min_date           varchar(30),
    max_date           varchar(30),
    is_null            varchar(5) DEFAULT 'false',
    regex_pattern      varchar(1000),
    note_tip           varchar(1000),
    error_type         varchar(10),
    range_error_level  varchar(10),
    format_error_level varchar(10)
);

CREATE TABLE IF NOT EXISTS quality_instance (
    instance_id      varchar(36) PRIMARY KEY,
    object_id        varchar(36),
    instance_name    varchar(255),
    db_link          varchar(36) DEFAULT '',
    condition_type   varchar(10) DEFAULT '0',
    condition_column varchar(36),
    condition_query  varchar(36),
    condition_table  varchar(36),
    note             varchar(1000)
);

CREATE TABLE IF NOT EXISTS quality_auth (
    instance_id varchar(36),
    deptid      varchar(36),
    roleid      varchar(36)
);

CREATE TABLE IF NOT EXISTS quality_dblink (
    link_id      varchar(36) PRIMARY KEY,
    name         varchar(255),
    dblink_name  varchar(64),
    url          varchar(1000),
    username     varchar(255),
    passwd       varchar(255),
    maped_string varchar(1000)
);

-- Results that task.QualityEngine writes on the connection named by the quality_db property: one
-- summary row per error level and instance, one row per rejected record (export_data: its key
-- values joined by '::') and one detail row per rule error.
CREATE TABLE IF NOT EXISTS quality_result_summary (
    quality_id    varchar(36),
    instance_id   varchar(36),
    check_date    timestamp,
    quality_name  varchar(255),
    quality_type  varchar(36),
    instance_name varchar(255),
    error_type    varchar(36),
    scan_rows     int,
    error_rows    int
);

CREATE TABLE IF NOT EXISTS quality_result (
    quality_id    varchar(36),
    instance_id   varchar(36),
    check_date    timestamp,
    quality_name  varchar(255),
    quality_type  varchar(36),
    instance_name varchar(255),
    title         varchar(1000),
    export_data   varchar(1000),
    error_desc    text,
    error_level   int,
    notify_time   int
);
CREATE INDEX IF NOT EXISTS quality_result_key ON quality_result (quality_id, instance_id, export_data);

CREATE TABLE IF NOT EXISTS quality_result_detail (
    quality_id  varchar(36),
    instance_id varchar(36),
    col_id      varchar(36),
    check_date  timestamp,
    export_data varchar(1000),
    error_type  varchar(255),
    error_tip   varchar(4000),
    error_level int
);
CREATE INDEX IF NOT EXISTS quality_result_detail_key ON quality_result_detail (quality_id, instance_id, export_data);
