-- SMS outbox and inbox of com.evdedex.server.SMSServer ($[NAME] of its "database" setting, which
-- the config sends to schema public). Times are 'yyyy-MM-dd HH:mm:ss' strings; SMS_STATE 0 unsent, 1 sent,
-- 2 failed.

CREATE TABLE IF NOT EXISTS srv_sms_outbox (
    sms_id       serial PRIMARY KEY,
    sms_point    varchar(40),
    sms_senttime varchar(30),
    sms_content  varchar(2000),
    sms_date     varchar(30),
    sms_state    integer DEFAULT 0
);

CREATE TABLE IF NOT EXISTS srv_sms_inbox (
    sms_point   varchar(40),
    sms_date    varchar(30),
    sms_content varchar(2000)
);

-- Notifications raised by the platform, sent by com.drariria.ums.UMSService ($[utils]):
-- inform_kind 1 instant message (notifier), 2 mail, 3 SMS by modem, 4 SMS by gateway; one
-- inform_user row per receiver, status '0' until sent.
CREATE TABLE IF NOT EXISTS inform (
    inform_id    varchar(36) PRIMARY KEY,
    inform_kind  varchar(10),
    inform_title varchar(255),
    content      text,
    reply_code   varchar(20),
    send_num     integer DEFAULT 0,
    entry_date   timestamp,
    entry_person varchar(255),
    receive_num  integer DEFAULT 0
);

CREATE TABLE IF NOT EXISTS inform_user (
    inform_id  varchar(36),
    receiver   varchar(255),
    status     varchar(10) DEFAULT '0',
    send_time  timestamp,
    reply_type varchar(10),
    content    text,
    reply_date timestamp,
    reply_code varchar(20)
);

-- Notify task definitions (object_id the task's id), read by com.drariria.task.Notify and workbench Install/TaskNode/ProgramNode.
CREATE TABLE IF NOT EXISTS ctrl_notify (
    object_id    varchar(36) PRIMARY KEY,
    notify_type  varchar(10),
    query_id     varchar(36),
    address_item varchar(255),
    content      text,
    subject      text,
    report_id    varchar(36)
);
