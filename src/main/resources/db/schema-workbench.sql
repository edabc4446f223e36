-- Tables of the workbench part (dictionaries, i18n, strategies, queries, tasks, search, data services).
-- The core tables (object_base, user_base, role_base, organization_base, dept_base, address_base, ...)
-- are in schema-core.sql.

CREATE TABLE IF NOT EXISTS dict_kind (
  kind_id varchar(36) PRIMARY KEY,
  name varchar(255),
  application_obj_id varchar(36) DEFAULT '0',
  kind_desc varchar(1000),
  is_delete varchar(5),
  is_modify varchar(5)
);
CREATE TABLE IF NOT EXISTS first_dict (
  option_id varchar(36) PRIMARY KEY,
  kind_id varchar(36),
  option_name varchar(255),
  dict_type varchar(10),
  value_length varchar(10),
  description varchar(1000)
);
CREATE TABLE IF NOT EXISTS second_dict (
  index_id int,
  option_id varchar(36) NOT NULL,
  option_code varchar(255) NOT NULL,
  option_value varchar(255),
  allow_used varchar(5) NOT NULL,
  is_default varchar(5) NOT NULL,
  PRIMARY KEY (index_id, option_id, option_code)
);

CREATE TABLE IF NOT EXISTS i18n_template (
  locale varchar(10) PRIMARY KEY,
  local_name varchar(100),
  timezone varchar(50),
  currency varchar(10),
  unit_system varchar(20),
  date_long varchar(50), date_short varchar(50),
  time_long varchar(50), time_short varchar(50),
  date_time_long varchar(50), date_time_short varchar(50)
);
CREATE TABLE IF NOT EXISTS i18n_language (
  locale varchar(10) PRIMARY KEY,
  local_name varchar(100),
  timezone varchar(50),
  currency varchar(10),
  unit_system varchar(20),
  date_long varchar(50), date_short varchar(50),
  time_long varchar(50), time_short varchar(50),
  date_time_long varchar(50), date_time_short varchar(50)
);
-- One text column per language (column name = locale), added by LanguageManager.addLanguage.
CREATE TABLE IF NOT EXISTS i18n_index (
  index_key varchar(1000) NOT NULL,
  object_id varchar(100) NOT NULL,
  object_type varchar(100) NOT NULL,
  zh_cn varchar(4000),
  en_us varchar(4000)
);
INSERT INTO i18n_template VALUES
  ('zh_CN','简体中文','Asia/Shanghai','CNY','metric','yyyy年MM月dd日','yyyy-MM-dd','HH时mm分ss秒','HH:mm','yyyy年MM月dd日 HH时mm分ss秒','yyyy-MM-dd HH:mm'),
  ('en_US','English','America/New_York','USD','imperial','MMMM d, yyyy','MM/dd/yyyy','h:mm:ss a','h:mm a','MMMM d, yyyy h:mm:ss a','MM/dd/yyyy h:mm a')
  ON CONFLICT DO NOTHING;

CREATE TABLE IF NOT EXISTS sys_strategy (
  strategy_id varchar(36) PRIMARY KEY,
  strategy_name varchar(255),
  group_id varchar(36)
);
CREATE TABLE IF NOT EXISTS sys_strategy_role (
  role_id varchar(36) NOT NULL,
  strategy_id varchar(36) NOT NULL,
  PRIMARY KEY (role_id, strategy_id)
);
CREATE TABLE IF NOT EXISTS sys_strategy_auth (
  strategy_id varchar(36) NOT NULL,
  prg_id varchar(36) NOT NULL,
  module_id varchar(36),
  auth_str varchar(1000),
  group_id varchar(36),
  app_id varchar(36),
  PRIMARY KEY (strategy_id, prg_id)
);

CREATE TABLE IF NOT EXISTS app_query (
  query_id varchar(36) PRIMARY KEY,
  query_name varchar(255),
  content text,
  is_join varchar(5),
  object_id varchar(36)
);
CREATE TABLE IF NOT EXISTS app_query_param (
  query_id varchar(36) NOT NULL,
  order_id int,
  param_name varchar(255),
  perfix varchar(1000),
  suffix varchar(1000),
  nullable varchar(5),
  utype varchar(20),
  default_value varchar(1000)
);
CREATE TABLE IF NOT EXISTS app_query_column (
  query_id varchar(36) NOT NULL,
  order_id int,
  column_name varchar(255),
  point varchar(1000)
);
CREATE TABLE IF NOT EXISTS app_query_import (
  query_id varchar(36) NOT NULL,
  alias varchar(255),
  import_name varchar(255),
  param_name varchar(255),
  param_value varchar(1000)
);

CREATE TABLE IF NOT EXISTS sys_task (
  task_id varchar(36) PRIMARY KEY,
  task_name varchar(255),
  task_description varchar(1000),
  task_method varchar(255),
  class_name varchar(255),
  scraper_id varchar(36),
  search_id varchar(36)
);
CREATE TABLE IF NOT EXISTS sys_task_schedule (
  schedule_id varchar(36) PRIMARY KEY,
  task_id varchar(36) NOT NULL,
  task_conf text
);
CREATE TABLE IF NOT EXISTS sys_task_logger (
  task_id varchar(36),
  schedule_id varchar(36),
  log_date timestamp,
  log_level varchar(20),
  log_msg varchar(4000),
  log_detail text
);
-- Read by com.drariria.task.ExeLogic and com.drariria.workflow.util.Logic.
CREATE TABLE IF NOT EXISTS ctrl_logic (
  ctrl_id varchar(36) PRIMARY KEY,
  title varchar(255),
  database_link varchar(64),
  content text
);
-- Read by com.drariria.task.QueryTabMap and com.drariria.workflow.util.Logic.
CREATE TABLE IF NOT EXISTS ctrl_tabquery (
  object_id varchar(36) NOT NULL,
  tab_id varchar(36),
  query_id varchar(36),
  index_id int
);
-- Read by com.drariria.task.QueryTabMap and com.drariria.workflow.util.Logic.
CREATE TABLE IF NOT EXISTS ctrl_transfer (
  module_id varchar(36) NOT NULL,
  index_id int,
  tabitem_id int,
  source_column varchar(255)
);
CREATE TABLE IF NOT EXISTS app_script (
  module_id varchar(36) PRIMARY KEY,
  script_content text
);

CREATE TABLE IF NOT EXISTS search_category (
  object_id varchar(36) PRIMARY KEY,
  logic_name varchar(255), phy_name varchar(255), search_type varchar(255),
  index_database varchar(255), main_table varchar(255), tooltip_text varchar(1000),
  advanced_search varchar(5), note varchar(1000)
);
CREATE TABLE IF NOT EXISTS search_base (
  object_id varchar(36) PRIMARY KEY,
  logicname varchar(255), name varchar(255), sub_category varchar(255), query_id varchar(36),
  index_column varchar(255), name_column varchar(255), count_column varchar(255),
  start_column varchar(255), end_column varchar(255), exp_item varchar(1000), note varchar(1000),
  export_table varchar(255), export_item varchar(1000), start_name varchar(255), end_name varchar(255),
  data_source varchar(255), sub_category_seq int DEFAULT 0,
  main_frame varchar(36), left_frame varchar(36), right_frame varchar(36), upper_frame varchar(36),
  lower_frame varchar(36)
);
CREATE TABLE IF NOT EXISTS search_link (
  search_id varchar(36) NOT NULL,
  search_string varchar(255),
  link_string varchar(1000),
  priority int
);
CREATE TABLE IF NOT EXISTS ctrl_searchindex (
  ctrl_id varchar(36) NOT NULL,
  search_id varchar(36) NOT NULL,
  seq int
);

CREATE TABLE IF NOT EXISTS data_service (
  object_id varchar(36) PRIMARY KEY,
  logic_name varchar(255), physical_name varchar(255), service_type varchar(5),
  interface_type varchar(5), data_pattern varchar(5), is_client varchar(5),
  server_address varchar(1000), source_type varchar(5), source_object varchar(255),
  service_method varchar(255), event_name varchar(255), format_template text
);
-- Groups of data services (object type 41) with their auth mode ('0' open, '1' IP and token,
-- '2' departments and roles), the rules of each mode, and the column maps of table services.
CREATE TABLE IF NOT EXISTS dataservice_group (
  object_id varchar(36) PRIMARY KEY,
  logic_name varchar(255),
  auther_mode varchar(5) DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS dataservice_ip_auth (
  object_id varchar(36) NOT NULL,
  auth_string varchar(255),
  ip_address varchar(100)
);
CREATE TABLE IF NOT EXISTS dataservice_usr_auth (
  object_id varchar(36) NOT NULL,
  deptid varchar(36),
  roleid varchar(36)
);
CREATE TABLE IF NOT EXISTS dataservice_map (
  object_id varchar(36) NOT NULL,
  source_id varchar(36),
  source_name varchar(255),
  index_id int
);
CREATE TABLE IF NOT EXISTS dataservice_map_detail (
  object_id varchar(36) NOT NULL,
  index_id int,
  data_column varchar(255),
  map_name varchar(255)
);

-- Units of measure by group (UnitFactory, UnitParser, AbstractList.mkColumns, UpdatableUnitDictionary).
CREATE TABLE IF NOT EXISTS unit_group (
  id varchar(36) PRIMARY KEY,
  name varchar(255),
  system_id varchar(36),
  descripction varchar(1000)
);
CREATE TABLE IF NOT EXISTS unit (
  id varchar(36) PRIMARY KEY,
  group_id varchar(36) NOT NULL,
  name varchar(255),
  description varchar(1000),
  factor double precision DEFAULT 1,
  "offset" double precision DEFAULT 0,
  is_native varchar(5) DEFAULT 'false',
  metric_default varchar(5) DEFAULT 'false',
  imperial_default varchar(5) DEFAULT 'false'
);

-- Portal sites (object type 42), one row per site object (Site, SiteFactory).
CREATE TABLE IF NOT EXISTS site_base (
  object_id varchar(36) PRIMARY KEY,
  logicname varchar(255),
  name varchar(255),
  is_default varchar(5) DEFAULT 'false',
  google_analytics varchar(2000),
  key_words varchar(1000),
  note varchar(1000)
);

-- Directories of a system, under its root (Sys, SysFactory: link input attachments, Install).
CREATE TABLE IF NOT EXISTS system_dir (
  dir_id varchar(36) PRIMARY KEY,
  system_id varchar(36) NOT NULL,
  parent_id varchar(36),
  dir_name varchar(255),
  link_table varchar(36) DEFAULT '',
  dir_type int DEFAULT 0,
  seq int DEFAULT 0,
  son int DEFAULT 0,
  has_auth varchar(5) DEFAULT 'false',
  icon_url varchar(255),
  description varchar(1000),
  creator varchar(36),
  create_date timestamp,
  order_item varchar(255) DEFAULT '',
  order_by varchar(10) DEFAULT ''
);
