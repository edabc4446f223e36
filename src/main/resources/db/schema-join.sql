-- Tables of the services that kingle.xml joins to the start.
-- The task service (com.evdedex.server.KingleTaskService) reads each schedule's parameters from
-- sys_task_param; TaskNode deletes them by task_id. sys_task and sys_task_schedule are in schema-workbench.sql.

CREATE TABLE IF NOT EXISTS sys_task_param (
  task_id varchar(36),
  schedule_id varchar(36) NOT NULL,
  task_param_name varchar(255) NOT NULL,
  task_param_value varchar(4000)
);
