-- The portal (com.drariria.portal parts, the page /portal/index.jcp, connection "utils"): the portals (the
-- one whose current_stat is '1' is shown), their nodes (links), the content parts by title and the knowledge
-- pages (one row per page). Columns come from the parts' SQL. The parts' files and folders are in schema-files.sql.

CREATE TABLE IF NOT EXISTS portal (
  portal_id varchar(36) PRIMARY KEY,
  current_stat varchar(10)
);

CREATE TABLE IF NOT EXISTS portal_node (
  node_id varchar(36) PRIMARY KEY,
  parent_id varchar(36),
  node_name varchar(255),
  node_title varchar(255),
  seq int DEFAULT 0
);

CREATE TABLE IF NOT EXISTS portal_content (
  title varchar(255) PRIMARY KEY,
  content text
);

CREATE TABLE IF NOT EXISTS knowledge (
  knowledge_id varchar(36),
  page_id int,
  category_id varchar(255),
  knowledge_name varchar(255),
  knowledge_detail text,
  create_date timestamp,
  read_times int DEFAULT 0,
  PRIMARY KEY (knowledge_id, page_id)
);
