-- Tables of the start and the login path (core): the object tree, the database links, the SQL log,
-- the id counters and the users, departments, organizations and roles that CertManager loads.
-- The config's eNameMapped sends $[plat], $[cert], $[utils], $[work] and $[local] to schema public.
-- Columns come from the code's SQL; the JDBC url's stringtype=unspecified lets the code's string
-- parameters meet the number and date columns.

-- Object tree read by ObjectManager (object_type is an ObjectFactory type code, son the child count).
CREATE TABLE IF NOT EXISTS object_base (
  object_id varchar(36) PRIMARY KEY,
  parent_id varchar(36),
  object_type int,
  object_name varchar(255),
  son int DEFAULT 0,
  last_modify_name varchar(255),
  last_modify_time timestamp
);

-- Database links registered in the platform, loaded by DBLinkFactory at the start.
CREATE TABLE IF NOT EXISTS sys_database (
  object_id varchar(36),
  logic_name varchar(255),
  dblink_name varchar(255),
  link_type varchar(10),
  db_type varchar(20),
  url varchar(1000),
  username varchar(100),
  passwd varchar(100),
  note varchar(1000)
);

-- SQL that com.drariria.Connection logs for a system's install package; id fills itself.
CREATE TABLE IF NOT EXISTS sys_log (
  id serial PRIMARY KEY,
  system_id varchar(36),
  dblink varchar(64),
  sql_string text,
  sql_param text,
  is_large varchar(10),
  user_id varchar(36),
  entry_date timestamp
);

-- Counters of SQLUtils.getNextVal (a missing id is created at 100).
CREATE TABLE IF NOT EXISTS a_app_globnum (
  id varchar(36) PRIMARY KEY,
  value bigint DEFAULT 100,
  note varchar(255),
  tab_id varchar(36)
);

-- The cert tables of CertManager.
CREATE TABLE IF NOT EXISTS address_base (
  oid varchar(36) PRIMARY KEY,
  country varchar(100),
  latitude real,
  longitude real,
  locality varchar(255),
  postal_code varchar(20),
  region varchar(255),
  street_address varchar(1000),
  type varchar(50),
  formatted varchar(1000),
  primary_address int DEFAULT 0
);
CREATE TABLE IF NOT EXISTS organization_base (
  org_id varchar(36) PRIMARY KEY,
  org_name varchar(255),
  short_name varchar(255),
  org_type varchar(10),
  org_url varchar(1000),
  is_primary int DEFAULT 0,
  entry_date timestamp,
  creater varchar(255),
  address_id varchar(36),
  note varchar(1000)
);
CREATE TABLE IF NOT EXISTS dept_base (
  dept_id varchar(36) PRIMARY KEY,
  org_id varchar(36),
  dept_type varchar(10),
  short_name varchar(255),
  name varchar(255),
  parent_dept varchar(36),
  creater varchar(255),
  create_date timestamp
);
CREATE TABLE IF NOT EXISTS role_base (
  role_id varchar(36) PRIMARY KEY,
  role_name varchar(255),
  position_id varchar(36),
  dept_id varchar(36),
  duty varchar(255),
  entry_person varchar(255),
  entry_date timestamp,
  roles varchar(1000)
);
-- passwd holds com.drariria.util.Password.createPassword(plain): the MD5 digest in hex.
CREATE TABLE IF NOT EXISTS user_base (
  user_id varchar(36) PRIMARY KEY,
  user_name varchar(255) NOT NULL,
  passwd varchar(64),
  portal_id varchar(36),
  dept_id varchar(36),
  org_id varchar(36),
  role_id varchar(36),
  real_name varchar(255),
  in_active varchar(10),
  is_developer varchar(10),
  sub_admin varchar(10),
  first_login varchar(10),
  is_master varchar(10),
  email varchar(255),
  phone varchar(50),
  phone_home varchar(50),
  celler varchar(50),
  msn varchar(255),
  duty varchar(255),
  user_type varchar(10) DEFAULT '0',
  creator varchar(255),
  entry_date timestamp,
  photo bytea,
  photo_name varchar(255)
);
CREATE TABLE IF NOT EXISTS friend (
  oid varchar(36) PRIMARY KEY,
  version int DEFAULT 0,
  score int DEFAULT 0,
  user_id varchar(36),
  friend_id varchar(36),
  is_valid int DEFAULT 1,
  entry_date timestamp
);
-- One row per login session (PlatSessionListener).
CREATE TABLE IF NOT EXISTS user_logs (
  usr_id varchar(36),
  session_id varchar(100),
  ip_addr varchar(50),
  login_date timestamp,
  update_date timestamp
);

-- Type rows that ObjectFactory reads for the object tree at the start (modules, programs, widgets,
-- integrations), each keyed by its object_base id.
CREATE TABLE IF NOT EXISTS mod_base (
  object_id varchar(36) PRIMARY KEY,
  menu_id varchar(36),
  modlogic_name varchar(255),
  modphy_name varchar(255),
  modtype varchar(10),
  main_frame varchar(36), upper_frame varchar(36), lower_frame varchar(36), left_frame varchar(36),
  right_frame varchar(36),
  left_width varchar(20), right_width varchar(20), up_height varchar(20), down_height varchar(20)
);
CREATE TABLE IF NOT EXISTS prg_base (
  object_id varchar(36) PRIMARY KEY,
  prglogic_name varchar(255), prgphy_name varchar(255), prgtype varchar(10), seq int DEFAULT 0,
  tab_id varchar(36), tab1_id varchar(36), tab_type varchar(10), frame_loc varchar(10), frame_type varchar(10),
  main_prg varchar(36), link_id varchar(36), be_linked varchar(10) DEFAULT 'n', is_active varchar(10) DEFAULT 'true',
  start_type varchar(10), url varchar(1000), icon_url varchar(1000), is_iframe varchar(10),
  default_export varchar(10), default_show varchar(10), have_search varchar(10), have_favorite varchar(10),
  search_type varchar(10), import_item varchar(4000), export_item varchar(4000), data_auth varchar(10),
  authlink_tab varchar(36), column_num varchar(10), label_width varchar(20), upper_height varchar(20),
  button_type varchar(100), condition_tab varchar(36), condition_item varchar(1000), condition_value varchar(1000),
  task_type varchar(10), query_id varchar(36), query_id2 varchar(36), my_query varchar(10),
  drawout_type varchar(10), valid_check varchar(10), order_column varchar(255), order_type varchar(10),
  report_id varchar(36), textreport_id varchar(36), chart_id varchar(36), enable_chart_menu varchar(10),
  map_id varchar(36), portlet_id varchar(36), integrate_id varchar(36), prg_folder varchar(36),
  propertyset varchar(4000), quality_type varchar(10), event_name varchar(255), log_name varchar(255),
  extra_tables varchar(1000), sql_extend varchar(4000), to_create_without_data varchar(10)
);
CREATE TABLE IF NOT EXISTS widget_base (
  object_id varchar(36) PRIMARY KEY,
  application_id varchar(36), widgetlogic_name varchar(255), widgetphy_name varchar(255), widget_type varchar(10),
  widget_width varchar(20), widget_height varchar(20), widget_x varchar(20), widget_y varchar(20),
  tab1_id varchar(36), tab2_id varchar(36), tab_type varchar(10), frame_loc varchar(10), button_type varchar(100),
  print_title varchar(255), import_column varchar(4000), export_column varchar(4000), titleitem varchar(255),
  orderbyitem varchar(255), orderby varchar(10), has_list varchar(10), row_num varchar(10), input_type varchar(10),
  event_name varchar(255), log_name varchar(255), query_id varchar(36)
);
CREATE TABLE IF NOT EXISTS integrate_base (
  object_id varchar(36) PRIMARY KEY,
  logic_name varchar(255), phy_name varchar(255), integrate_type varchar(10), os_type varchar(10),
  program varchar(1000), launcher_menu varchar(1000), note varchar(1000), keyboard_type varchar(20),
  play_sound varchar(10), color_depth varchar(10), remote_cursor varchar(10), printer varchar(10),
  clipboard varchar(10)
);

-- User types (UserTypeFactory; an auth_table adds that table's users to CertManager).
CREATE TABLE IF NOT EXISTS sys_user_type (
  object_id varchar(36) PRIMARY KEY,
  user_type_name varchar(255),
  auth_table varchar(36),
  user_type_desc varchar(1000)
);

-- Desktop menus that MenuFactory loads: top entries and applications under them.
CREATE TABLE IF NOT EXISTS sys_top (
  top_id varchar(36) PRIMARY KEY,
  top_title varchar(255), default_app varchar(36), top_seq int DEFAULT 0, entry_date timestamp,
  creater varchar(255), icon_url varchar(1000), icon_url48 varchar(1000), font_icon varchar(255),
  root_use varchar(10), auth_string varchar(4000), portal_id varchar(36),
  app_x varchar(20), app_y varchar(20), app_width varchar(20), app_height varchar(20),
  parent_top varchar(36) DEFAULT '0', iframe varchar(10), menu_type varchar(10), autorun varchar(10),
  shortcut varchar(10), quickstart varchar(10), is_system varchar(10), is_valid varchar(10) DEFAULT 'true',
  path varchar(1000), url varchar(1000), note varchar(1000)
);
CREATE TABLE IF NOT EXISTS sys_application (
  app_id varchar(36) PRIMARY KEY,
  app_name varchar(255), app_title varchar(255), parent_app varchar(36), app_seq int DEFAULT 0,
  entry_date timestamp, app_path varchar(1000), object_id varchar(36), create_user varchar(255),
  icon_url varchar(1000), portal_id varchar(36), all_use varchar(10), iframe varchar(10),
  path varchar(1000), url varchar(1000), son int DEFAULT 0, is_valid varchar(10) DEFAULT 'true'
);

-- Per-user settings of com.drariria.util.UserData, read when a session is created.
CREATE TABLE IF NOT EXISTS user_data (
  id varchar(36) PRIMARY KEY,
  user_id varchar(36),
  category varchar(255),
  data_key varchar(255),
  name varchar(255),
  value text
);

-- Activities that ActivityFactory queues and DataLoadThread writes.
CREATE TABLE IF NOT EXISTS activity (
  oid varchar(36) PRIMARY KEY,
  version varchar(50) DEFAULT '0',
  object_id varchar(36),
  body text,
  title varchar(1000),
  url varchar(1000),
  user_id varchar(36),
  exp_table varchar(255),
  export_item varchar(4000),
  data_id varchar(255),
  program_type varchar(50),
  entry_date timestamp
);

-- Seed: the primary organization (its id is also the root department's) with one role and the
-- user demo whose password is demo, stored as every user's is: MD5 of the plain text.
INSERT INTO organization_base (org_id, org_name, short_name, org_type, is_primary, entry_date, creater)
  VALUES ('0', 'Kingle', 'Kingle', '0', 1, now(), 'root') ON CONFLICT DO NOTHING;
INSERT INTO role_base (role_id, role_name, position_id, dept_id, entry_person, entry_date, roles)
  VALUES ('10', '用户', '', '0', 'root', now(), '') ON CONFLICT DO NOTHING;
INSERT INTO user_base (user_id, user_name, passwd, portal_id, dept_id, org_id, role_id, real_name, in_active,
    is_developer, sub_admin, first_login, is_master, user_type, creator, entry_date)
  VALUES ('10', 'demo', md5('demo'), '', '0', '0', '10', 'Demo', 'y', 'false', 'false', 'n', 'n', '0', 'root', now())
  ON CONFLICT DO NOTHING;

-- Compiled Java extensions of programs, reports and data services (ProgramEvent, Report, ServiceEvent).
CREATE TABLE IF NOT EXISTS ctrl_event (
  object_id varchar(64) PRIMARY KEY,
  class_name varchar(256),
  binary_code bytea
);

-- Sub-input parts and extra properties of a program, read when a program (Program.init) is built.
CREATE TABLE IF NOT EXISTS ctrl_subinput (
  object_id varchar(36),
  index_id int,
  title varchar(255),
  tab_id varchar(36),
  same_level varchar(10),
  render_type varchar(10),
  not_null varchar(10),
  collapsible varchar(10),
  collapsed varchar(10),
  height varchar(20),
  ctrl_id varchar(36),
  widget_id varchar(36),
  dir_id varchar(36)
);
CREATE TABLE IF NOT EXISTS prg_property (
  object_id varchar(36),
  property_name varchar(255),
  property_value varchar(4000)
);

-- The task service (com.evdedex.server.KingleTaskService) reads each schedule's parameters from
-- sys_task_param; TaskNode deletes them by task_id. sys_task and sys_task_schedule are in schema-workbench.sql.

CREATE TABLE IF NOT EXISTS sys_task_param (
  task_id varchar(36),
  schedule_id varchar(36) NOT NULL,
  task_param_name varchar(255) NOT NULL,
  task_param_value varchar(4000)
);
