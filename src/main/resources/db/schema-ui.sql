-- Tables the ui part's pages read (lanbeza dev_system_*, dev_dictionary_tree): the systems, their
-- application groups and applications, and the system access rows. Columns come from the pages' SQL.

-- Systems (dev_system_systemcreate writes them, the trees list them).
CREATE TABLE IF NOT EXISTS system_base (
  system_id varchar(36) PRIMARY KEY,
  system_name varchar(255),
  system_pname varchar(255),
  system_type varchar(20),
  current_stat varchar(20),
  system_desc varchar(1000),
  creator varchar(36),
  version varchar(50),
  git_address varchar(500),
  git_user varchar(100),
  git_passwd varchar(100),
  update_date timestamp
);

-- Application groups of a system (dev_system_groupcreate).
CREATE TABLE IF NOT EXISTS application_group (
  group_id varchar(36) PRIMARY KEY,
  system_id varchar(36),
  group_name varchar(255),
  group_pname varchar(255),
  group_desc varchar(1000)
);

-- Applications; system_id holds the application group id (dev_system_create).
CREATE TABLE IF NOT EXISTS application_base (
  object_id varchar(36) PRIMARY KEY,
  application_id varchar(36),
  menu_id varchar(36),
  applogic_name varchar(255),
  appphy_name varchar(255),
  database_link varchar(100),
  target_link varchar(255),
  system_id varchar(36),
  tab_forder varchar(36),
  note varchar(1000)
);

-- Which department/role may see a system or application (id is the system or application id).
CREATE TABLE IF NOT EXISTS system_auth (
  id varchar(36),
  deptid varchar(36),
  roleid varchar(36)
);

-- The list layout of a program, read by the ui list
-- programs (AbstractList.mkColumns, AbstractFileView, HelpTemplateGenerator).
CREATE TABLE IF NOT EXISTS ctrl_lst (
    module_id   varchar(36) NOT NULL,
    seq         int NOT NULL,
    list_item   varchar(36) NOT NULL,
    tab_id      varchar(36) NOT NULL,
    list_title  varchar(255) DEFAULT '',
    target_type varchar(20) DEFAULT '',
    target      varchar(255) DEFAULT '',
    target_id   varchar(255) DEFAULT '',
    target_task varchar(255) DEFAULT '',
    sortable    varchar(5) DEFAULT 'true',
    sort_type   varchar(10) DEFAULT '',
    align       varchar(10) DEFAULT '',
    width       varchar(10) DEFAULT '100',
    render_type varchar(20) DEFAULT '',
    widget_id   varchar(36) DEFAULT '',
    win_percent varchar(10) DEFAULT '',
    is_modal    varchar(5) DEFAULT '',
    PRIMARY KEY (module_id, seq)
);
