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
