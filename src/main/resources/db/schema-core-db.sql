-- Table metadata read by com.drariria.database.MetaFactory and written by MetaTableDesigner (the
-- config's eNameMapped sends $[plat] to schema public). A column's row holds the field order
-- MetaFactory.getColumn reads; data_type is a java.sql.Types code, special_set a SpecialSet value,
-- not_null and auth are 'true'/'false'. meta_appendix.column_id is a meta_column.id. constraint_type
-- is P, F, U or R.

CREATE TABLE IF NOT EXISTS meta_table (
    object_id  varchar(36) PRIMARY KEY,
    lname      varchar(255),
    pname      varchar(128) NOT NULL,
    type       int DEFAULT 2,
    dblink     varchar(64),
    auth       varchar(5) DEFAULT 'false'
);

CREATE TABLE IF NOT EXISTS meta_column (
    object_id      varchar(36) NOT NULL,
    id             int NOT NULL,
    lname          varchar(255),
    pname          varchar(128) NOT NULL,
    data_type      int,
    length         int,
    not_null       varchar(5) DEFAULT 'false',
    default_value  varchar(255) DEFAULT '',
    special_set    int DEFAULT 0,
    unit           varchar(64) DEFAULT '',
    decimal_digits int DEFAULT 0,
    column_index   int DEFAULT 0,
    PRIMARY KEY (object_id, id)
);

CREATE TABLE IF NOT EXISTS meta_appendix (
    object_id  varchar(36) NOT NULL,
    column_id  int NOT NULL,
    field_name varchar(64) NOT NULL,
    data_type  int,
    value      varchar(1000),
    PRIMARY KEY (object_id, column_id, field_name)
);

-- Databases made while column_id was varchar get the type it joins meta_column.id with.
DO $$
BEGIN
    IF EXISTS (SELECT 1 FROM information_schema.columns WHERE table_schema = current_schema()
               AND table_name = 'meta_appendix' AND column_name = 'column_id' AND data_type <> 'integer') THEN
        ALTER TABLE meta_appendix ALTER COLUMN column_id DROP DEFAULT;
        ALTER TABLE meta_appendix ALTER COLUMN column_id TYPE int USING column_id::int;
    END IF;
END $$;

CREATE TABLE IF NOT EXISTS meta_constraint (
    object_id       varchar(36) NOT NULL,
    constraint_name varchar(128) NOT NULL,
    constraint_type varchar(1) NOT NULL,
    link_table      varchar(36),
    delete_flag     int DEFAULT 1,
    PRIMARY KEY (object_id, constraint_name)
);

CREATE TABLE IF NOT EXISTS meta_constraint_detail (
    object_id       varchar(36) NOT NULL,
    constraint_name varchar(128) NOT NULL,
    column_id       int NOT NULL,
    link_column     int,
    PRIMARY KEY (object_id, constraint_name, column_id)
);
