-- RDP gateway (com.drariria.rdpserver.RDPServer reads them through workbench.integrate.Integrate):
-- the terminal server instances of an integration and who may use them. integrate_base is in
-- schema-core.sql. Scraper definitions read by com.drariria.scraper.Extractor.

CREATE TABLE IF NOT EXISTS integrate_instance (
  instance_id   varchar(36) PRIMARY KEY,
  integrate_id  varchar(36),
  instance_name varchar(255),
  host          varchar(255),
  hostport      varchar(10),
  username      varchar(255),
  password      varchar(255),
  program       varchar(1000),
  args          varchar(1000),
  note          varchar(1000)
);

CREATE TABLE IF NOT EXISTS integrate_auth (
  instance_id varchar(36),
  deptid      varchar(36),
  roleid      varchar(36)
);

CREATE TABLE IF NOT EXISTS scraper_base (
  object_id    varchar(36) PRIMARY KEY,
  scraper_name varchar(255),
  content      text
);
