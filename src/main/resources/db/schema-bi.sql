-- BI, charts and reports (com.drariria.bi): report, text report, OLAP and portlet definitions and the
-- chart definitions read by bi.chart.ChartFactory (on connection "plat"), and each user's own charts (connection "cert").

CREATE TABLE IF NOT EXISTS app_query_report (
    report_id   varchar(64) PRIMARY KEY,
    report_name varchar(255),
    source      text,
    entry_date  timestamp DEFAULT now()
);

CREATE TABLE IF NOT EXISTS app_text_report (
    object_id varchar(64) PRIMARY KEY,
    source    text
);

CREATE TABLE IF NOT EXISTS app_olap (
    object_id   varchar(64) PRIMARY KEY,
    schema_name varchar(255),
    source      text
);

CREATE TABLE IF NOT EXISTS portlet_base (
    portalet_id varchar(64) PRIMARY KEY,
    layout      text
);

CREATE TABLE IF NOT EXISTS portalet_count (
    tag_id varchar(255) PRIMARY KEY,
    count  integer DEFAULT 0
);

CREATE TABLE IF NOT EXISTS crtl_chart (
    chart_id            varchar(64) PRIMARY KEY,
    query_id            varchar(64),
    title               varchar(255),
    combine_num         varchar(32),
    x_axis_value        varchar(255),
    x_axis_format       varchar(32),
    x_axis_start        varchar(32),
    view3ddepth         varchar(32),
    sample_interval     varchar(32),
    same_scale          varchar(32),
    inner_color         varchar(32),
    grid_color          varchar(32),
    data_tooltip        varchar(32),
    data_editor         varchar(32),
    show_grid           varchar(32),
    sample_remain       varchar(32),
    yoverlap            varchar(32),
    x_axis_show         varchar(32),
    x_axis_angle        varchar(32),
    datetime_format     varchar(64),
    x_axis_type         varchar(32),
    x_title             varchar(255),
    legend_show         varchar(32),
    legend_columns      varchar(32),
    legend_position     varchar(32),
    legend_align        varchar(32),
    legend_anchor       varchar(32),
    legend_inside       varchar(32),
    legend_alignby      varchar(32),
    plot_type           varchar(32),
    tickmarks_placement varchar(32)
);

CREATE TABLE IF NOT EXISTS crtl_chartseries (
    series_id       varchar(64) PRIMARY KEY,
    chart_id        varchar(64),
    chart_type      varchar(32),
    y_axis_format   varchar(32),
    y_axis_value    varchar(255),
    y_axis_position varchar(32),
    y_axis_title    varchar(255),
    y_axis_color    varchar(32),
    y_axis_type     varchar(32),
    y_axis_start    varchar(32),
    unit_id         varchar(64),
    y_axis_max      varchar(32),
    att_axis        varchar(32),
    y_legend_title  varchar(255)
);
CREATE INDEX IF NOT EXISTS crtl_chartseries_chart ON crtl_chartseries (chart_id);

-- A user's own chart of a program, read by bi.chart.UserDefineChart (connection "cert") for ui.core.chart.AbstractChart.
CREATE TABLE IF NOT EXISTS user_chart (
    user_id   varchar(64),
    object_id varchar(64),
    LIKE crtl_chart
);

-- The series of a user's own chart, read by bi.chart.UserDefineChart.getChart (connection "cert").
CREATE TABLE IF NOT EXISTS user_chart_series (
    user_id         varchar(64),
    object_id       varchar(64),
    series_id       varchar(64),
    chart_type      varchar(32),
    y_axis_format   varchar(32),
    y_axis_value    varchar(255),
    y_axis_position varchar(32),
    y_axis_title    varchar(255),
    y_axis_color    varchar(32),
    y_axis_type     varchar(32),
    y_axis_start    varchar(32),
    unit_id         varchar(64),
    y_axis_max      varchar(32),
    att_axis        varchar(32),
    y_legend_title  varchar(255)
);
