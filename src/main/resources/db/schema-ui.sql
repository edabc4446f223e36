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

-- The releases of a system (Install.packageUpdateZip writes one per update package).
CREATE TABLE IF NOT EXISTS system_update (
  system_id varchar(36),
  creator varchar(36),
  version varchar(50),
  update_level varchar(50),
  update_desc varchar(1000),
  update_date timestamp
);

-- The vendor registration of this platform, by its address (Install.packageInstallZip and the
-- upload of Install.packageUpdateZip read it); no row is seeded.
CREATE TABLE IF NOT EXISTS system_register (
  ip varchar(64),
  user_name varchar(255),
  active_code varchar(255),
  register_code varchar(255)
);

-- Portals (PortalFactory reads them, Install writes them from a package).
CREATE TABLE IF NOT EXISTS portal_base (
  portal_id varchar(36) PRIMARY KEY,
  portal_title varchar(255),
  portal_name varchar(255),
  terminal_type varchar(20),
  default_app varchar(36),
  portal_type varchar(20),
  is_valid varchar(10),
  auth_string varchar(4000),
  note varchar(1000)
);

-- Layouts that Install writes from a package and the code names only by their key: a gantt
-- program's (ProgramNode), a widget's select box.
CREATE TABLE IF NOT EXISTS ctrl_gantt (
  object_id varchar(36) PRIMARY KEY
);
CREATE TABLE IF NOT EXISTS ctrl_select (
  object_id varchar(36) PRIMARY KEY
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

-- The folder of each application (dev_system_create writes it, application_base.tab_forder names it).
CREATE TABLE IF NOT EXISTS sys__forder (
  forder_id varchar(36) PRIMARY KEY,
  parent_id varchar(36),
  forder_title varchar(255),
  object_id varchar(36)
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

-- The search conditions of a list program (CombinedCondition): the program's own rows, and the
-- rows a user saved for it under user_id.
CREATE TABLE IF NOT EXISTS ctrl_condition (
    object_id      varchar(36) NOT NULL,
    user_id        varchar(36),
    seq            int,
    tabitem_id     varchar(36),
    tab_id         varchar(36),
    condition_type varchar(20),
    title          varchar(255),
    default_value  varchar(1000),
    widget_id      varchar(36),
    ctrl_type      varchar(20),
    extension      varchar(4000)
);

-- Script events a program adds to its fields (JSExtend, the programs' appendModelEvents).
CREATE TABLE IF NOT EXISTS prg_jsext (
    object_id  varchar(36) NOT NULL,
    tab_id     varchar(36),
    field_name varchar(100),
    event_name varchar(100),
    event_body text
);

-- Help categories of a program (HelpTemplateGenerator).
CREATE TABLE IF NOT EXISTS help_category (
    object_id   varchar(36) NOT NULL,
    category_id varchar(36) NOT NULL
);

-- The fixed SQL condition of a list program (ListExtendCondition).
CREATE TABLE IF NOT EXISTS prg_query (
    object_id varchar(36) PRIMARY KEY,
    sql_src   varchar(4000)
);

-- Toolbar buttons of a program (ButtonFactory, HelpTemplateGenerator).
CREATE TABLE IF NOT EXISTS ctrl_button (
    module_id       varchar(36) NOT NULL,
    seq             int,
    page_type       varchar(20),
    button_name     varchar(255),
    button_action   varchar(255),
    button_class    varchar(100),
    button_img      varchar(255),
    target          varchar(255),
    target_id       varchar(255),
    target_type     varchar(20),
    target_task     varchar(255),
    task_type       varchar(20),
    workflow_id     varchar(36),
    action_id       varchar(36),
    button_js       text,
    constraint_type varchar(20),
    win_percent     varchar(10),
    is_modal        varchar(5)
);

-- The fields of an input program and of its sub-inputs (AbstractInput.getColumnDefine,
-- AbstractSelectInput, AbstractLinkInput.generateHelpTemplate, HelpTemplateGenerator).
CREATE TABLE IF NOT EXISTS ctrl_input (
    object_id     varchar(36) NOT NULL,
    tab_id        varchar(36),
    tabitem_id    varchar(36),
    row_index     int,
    ctrl_type     varchar(20),
    max_length    varchar(20),
    min_length    varchar(20),
    width         varchar(20),
    wrap_flag     varchar(5),
    link_widget   varchar(36),
    hide_flag     varchar(5),
    readonly_flag varchar(5),
    plus          varchar(1000),
    title         varchar(255),
    annotation    varchar(1000),
    query_id      varchar(36),
    query_column  varchar(255),
    textreport_id varchar(36),
    regex         varchar(1000),
    regextext     varchar(1000),
    default_value varchar(1000),
    option_id     varchar(36),
    fieldset_id   varchar(36),
    extension     varchar(4000)
);

-- The field groups of an input form (AbstractInput.getFieldsetDefine, SubInput.getFieldsetDefine).
CREATE TABLE IF NOT EXISTS ctrl_fieldset (
    object_id     varchar(36) NOT NULL,
    tab_id        varchar(36),
    ctrl_id       varchar(36),
    fieldset_name varchar(255),
    seq           int,
    collapsed     varchar(5),
    collapsible   varchar(5),
    wrap          varchar(5)
);

-- The list layout of a list-query program over its query (ProgramListQuery.initialize,
-- HelpTemplateGenerator, UpdatableProgramDictionary).
CREATE TABLE IF NOT EXISTS ctrl_query (
    object_id    varchar(36) NOT NULL,
    query_id     varchar(36),
    seq          int,
    item         varchar(255),
    target       varchar(255),
    target_type  varchar(20),
    target_id    varchar(255),
    target_task  varchar(255),
    task_type    varchar(20),
    sortable     varchar(5),
    sort_type    varchar(10),
    align        varchar(10),
    width        varchar(10),
    hidden       varchar(5),
    is_export    varchar(5),
    export_name  varchar(255),
    export_seq   varchar(10),
    header_group varchar(255),
    groupable    varchar(5),
    summary_type varchar(20),
    win_percent  varchar(10),
    is_modal     varchar(5)
);

-- The levels of a tree control (Tree via TreeFactory, dev_database_table.reloadFactory).
CREATE TABLE IF NOT EXISTS ctrl_tree (
    module_id     varchar(36) NOT NULL,
    ctrl_id       varchar(36),
    level_num     int,
    tree_type     varchar(10),
    data_type     varchar(10),
    datasource    varchar(100),
    tab_id        varchar(36),
    titleitem_id  varchar(255),
    parentitem_id varchar(255),
    sonitem_id    varchar(255),
    exportitem    varchar(255),
    importitem    varchar(255),
    order_column  varchar(255),
    order_type    varchar(10),
    icon_item     varchar(255),
    start_icon    varchar(255),
    end_icon      varchar(255),
    sql_extend    varchar(36),
    target        varchar(255),
    target_type   varchar(20),
    target_task   varchar(255),
    task_type     varchar(20),
    tree_herf2    varchar(255),
    target_id     varchar(255),
    data_auth     varchar(20)
);

-- The icon map of a tree program or tree widget, exported and deleted with it (ProgramNode, WidgetNode).
CREATE TABLE IF NOT EXISTS ctrl_tree_icon_map (
    module_id varchar(36) NOT NULL
);

-- The top search bar fields of a program (TopSearchBar, read by the calendar programs).
CREATE TABLE IF NOT EXISTS ctrl_search (
    module_id     varchar(36) NOT NULL,
    index_id      int,
    search_item   varchar(36),
    tab_id        varchar(36),
    search_title  varchar(255),
    default_value varchar(1000),
    widget_id     varchar(36)
);

-- The calendar layout of a calendar program (AbstractCalendar.mkColumns, ProgramNode, Install).
CREATE TABLE IF NOT EXISTS ctrl_calendar (
    object_id        varchar(36) PRIMARY KEY,
    start_column     varchar(36),
    end_column       varchar(36),
    type_column      varchar(36),
    title_column     varchar(36),
    desc_column      varchar(36),
    target_type      varchar(20),
    target           varchar(255),
    target_id        varchar(255),
    target_task      varchar(255),
    task_type        varchar(20),
    initial_view     varchar(20),
    recur_column     varchar(36),
    full_day         varchar(5),
    export_column    varchar(36),
    redminder_column varchar(36),
    style_detail     varchar(4000),
    win_percent      varchar(10),
    is_modal         varchar(5)
);

-- The card layout of a kanban program (AbstractKanban.mkColumns, ProgramNode, Install).
CREATE TABLE IF NOT EXISTS ctrl_kanban (
    object_id   varchar(36) PRIMARY KEY,
    template    varchar(4000),
    target_type varchar(20),
    target      varchar(255),
    target_id   varchar(255),
    target_task varchar(255),
    list_col    varchar(1000),
    sort_col    varchar(36),
    export_col  varchar(1000),
    mini_width  varchar(10),
    read_only   varchar(5),
    win_percent varchar(10),
    is_modal    varchar(5)
);

-- The thumbnail layout of a file view program (AbstractFileView.mkColumns, ProgramNode, Install).
CREATE TABLE IF NOT EXISTS ctrl_fileview (
    object_id    varchar(36) PRIMARY KEY,
    template     varchar(4000),
    type         varchar(20),
    thumb_width  int,
    thumb_height int,
    desc_col     varchar(36),
    view_width   int,
    view_height  int
);

-- Program folders of an object and who may see them (ProgramFolder; DefaultListener deletes auth rows).
CREATE TABLE IF NOT EXISTS prg_folder (
    id         varchar(36) PRIMARY KEY,
    object_id  varchar(36),
    parent_id  varchar(36),
    dir_name   varchar(255),
    seq        int,
    start_icon varchar(255),
    end_icon   varchar(255),
    note       varchar(1000)
);

CREATE TABLE IF NOT EXISTS prg_folder_auth (
    forder_id varchar(36),
    dept_id   varchar(36),
    user_id   varchar(36)
);

-- A user's favourite programs under a folder object, id being the object (ProgramFolder).
CREATE TABLE IF NOT EXISTS user_favorite (
    id          varchar(36),
    user_id     varchar(36),
    object_id   varchar(36),
    prg_title   varchar(255),
    prg_type    varchar(36),
    create_time timestamp
);

-- Desktop themes and wallpapers; user_id 0 marks shared wallpapers (home_system_setup, UpdatableSysTableDictionary).
CREATE TABLE IF NOT EXISTS sys_themes (
    id                int PRIMARY KEY,
    name              varchar(255),
    path_to_thumbnail varchar(500),
    path_to_file      varchar(500)
);

CREATE TABLE IF NOT EXISTS sys_wallpapers (
    id                int PRIMARY KEY,
    user_id           int,
    name              varchar(255),
    path_to_thumbnail varchar(500),
    path_to_file      varchar(500)
);
