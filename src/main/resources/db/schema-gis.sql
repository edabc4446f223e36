-- GIS part (com.drariria.gis.WebMap and the map tree nodes of the workbench): web map definitions,
-- layer groups and menus, layers, layer charts, POI/edit layers and their styles ($[plat] is the
-- public schema). WebMap reads the columns by position in the order of its SQL_* statements; the
-- layers, POIs and styles hang under the map through object_base.parent_id (schema-core).

CREATE TABLE IF NOT EXISTS map_base (
    object_id     varchar(36) PRIMARY KEY,
    title         varchar(255),
    database_link varchar(64),
    centralx      double precision,
    centraly      double precision,
    map_size      int,
    mapurl        varchar(512),
    saturl        varchar(512),
    sattransurl   varchar(512),
    map_type      varchar(10),
    bound_type    varchar(10),
    minx          double precision,
    miny          double precision,
    maxx          double precision,
    maxy          double precision,
    default_3d    varchar(10),
    terrain_url   varchar(512),
    center_mode   varchar(10),
    save_state    varchar(5)
);

-- type 0: a group of layers of the map (parent_id = map id); type 1: a menu of a layer or POI
CREATE TABLE IF NOT EXISTS map_layergroup (
    object_id  varchar(36) PRIMARY KEY,
    parent_id  varchar(36),
    group_name varchar(255),
    type       int DEFAULT 0
);

CREATE TABLE IF NOT EXISTS map_layerbase (
    object_id          varchar(36) PRIMARY KEY,
    group_id           varchar(36),
    name               varchar(255),
    logicname          varchar(255),
    layer_type         varchar(10),
    query_id           varchar(64),
    hasattribute       varchar(5),
    chart_type         varchar(10),
    data_column        varchar(128),
    id_column          varchar(128),
    name_column        varchar(128),
    attr_column        varchar(128),
    style_column       varchar(128),
    nbucket            int,
    basecolor          varchar(20),
    strockcolor        varchar(20),
    initradius         int,
    increradius        int,
    chartheigth        int,
    chartwidth         int,
    min_scale          int,
    max_scale          int,
    dblink             varchar(64),
    exp_item           varchar(1024),
    search_id          varchar(64),
    spatial_store_type varchar(10),
    seq                int,
    opacity            int,
    on_default         varchar(5),
    active             varchar(5) DEFAULT 'true'
);

CREATE TABLE IF NOT EXISTS map_chart (
    layer_id varchar(36) NOT NULL,
    index_id int NOT NULL,
    title    varchar(255),
    color    varchar(20),
    opacity  varchar(10),
    PRIMARY KEY (layer_id, index_id)
);

-- layer_method 'Query' (POI layers) or 'Edit' (editable layers)
CREATE TABLE IF NOT EXISTS map_poi (
    object_id          varchar(36) PRIMARY KEY,
    name               varchar(255),
    logicname          varchar(255),
    layer_type         varchar(10),
    query_id           varchar(64),
    data_column        varchar(128),
    name_column        varchar(128),
    exp_item           varchar(1024),
    style_column       varchar(128),
    min_scale          int,
    max_scale          int,
    dblink             varchar(64),
    row_num            int,
    is_default         varchar(5),
    spatial_store_type varchar(10),
    search_id          varchar(64),
    layer_method       varchar(10),
    active             varchar(5) DEFAULT 'true'
);

CREATE TABLE IF NOT EXISTS map_style (
    object_id   varchar(36) NOT NULL,
    seq         int NOT NULL,
    value       varchar(255),
    basecolor   varchar(20),
    strockcolor varchar(20),
    weight      varchar(10),
    opacity     varchar(10),
    icon        varchar(255),
    height      varchar(10),
    label_font  varchar(64),
    font_size   varchar(10),
    fontcolor   varchar(20),
    icontype    varchar(20),
    forcolor    varchar(20),
    filltype    varchar(20),
    fillimage   varchar(255),
    startvalue  varchar(64),
    endvalue    varchar(64),
    model       varchar(255),
    min_pixel   varchar(10),
    PRIMARY KEY (object_id, seq)
);
