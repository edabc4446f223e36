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
