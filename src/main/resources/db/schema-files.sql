-- Files (com.calveza.file): folders, files kept in the database by DatabaseFileManager, their view
-- copies, folder rights, tags (connection "utils") and each user's storage settings (connection "cert").
-- Numbers are bound as text by the platform's connection, so the JDBC URL needs stringtype=unspecified.
-- files.old_folder (folder a deleted file came from) and view_type (kind of its view copy; '' lets
-- FileItem derive it from the name) are the two last columns FileItem reads, as in MongoFileManager.

CREATE TABLE IF NOT EXISTS forder (
    dir_id      varchar(64) PRIMARY KEY,
    parent_id   varchar(64),
    dir_name    varchar(255),
    create_user varchar(64),
    create_time timestamp,
    update_user varchar(64),
    update_time timestamp,
    forder_type integer,
    allowdrag   varchar(16),
    iconcls     varchar(255),
    son         varchar(64),
    url         varchar(2000),
    dir_desc    varchar(2000),
    old_parent  varchar(64)
);
CREATE INDEX IF NOT EXISTS forder_parent ON forder (parent_id);

CREATE TABLE IF NOT EXISTS files (
    file_id     varchar(64) PRIMARY KEY,
    forder_id   varchar(64),
    file_name   varchar(255),
    file_type   varchar(255),
    file_size   varchar(64),
    content     bytea,
    thumbnail   bytea,
    file_desc   varchar(2000),
    create_user varchar(64),
    create_time timestamp,
    update_user varchar(64),
    update_time timestamp,
    times       integer DEFAULT 0,
    cat_id1     varchar(64),
    cat_id2     varchar(64),
    data_id     varchar(64),
    old_folder  varchar(64) DEFAULT '',
    view_type   varchar(16) DEFAULT '',
    dir_name    varchar(255),
    file_detail varchar(2000),
    create_date timestamp
);
ALTER TABLE files ADD COLUMN IF NOT EXISTS old_folder varchar(64) DEFAULT '';
ALTER TABLE files ADD COLUMN IF NOT EXISTS view_type varchar(16) DEFAULT '';
CREATE INDEX IF NOT EXISTS files_forder ON files (forder_id);
CREATE INDEX IF NOT EXISTS files_data ON files (data_id);

CREATE TABLE IF NOT EXISTS view_file (
    file_id   varchar(64) PRIMARY KEY,
    file_name varchar(255),
    file_type varchar(255),
    file_size varchar(64),
    content   bytea
);

CREATE TABLE IF NOT EXISTS file_auth (
    folder_id varchar(64),
    auth_type integer,
    user_id   varchar(64),
    dept_id   varchar(64),
    owner_id  varchar(64)
);
CREATE INDEX IF NOT EXISTS file_auth_folder ON file_auth (folder_id);

CREATE TABLE IF NOT EXISTS tag_base (
    tag_name varchar(255),
    user_id  varchar(64)
);

CREATE TABLE IF NOT EXISTS file_tag (
    user_id    varchar(64),
    tag_name   varchar(255),
    file_id    varchar(64),
    folder_id  varchar(64),
    file_type  integer,
    entry_date timestamp
);

CREATE TABLE IF NOT EXISTS archives (
    id      varchar(64) PRIMARY KEY,
    dept_id varchar(64),
    name    varchar(255)
);

CREATE TABLE IF NOT EXISTS archives_auth (
    archive_id varchar(64),
    user_id    varchar(64)
);

CREATE TABLE IF NOT EXISTS user_storrage (
    user_id         varchar(64) PRIMARY KEY,
    currentview     varchar(64),
    basetransferurl varchar(2000),
    currentfolderid varchar(64),
    fullpath        varchar(2000),
    maxfilesize     varchar(64),
    maxstorage      varchar(64),
    storageleft     varchar(64),
    bandwidthleft   varchar(64),
    uploadertype    varchar(64),
    root_folderid   varchar(64)
);
