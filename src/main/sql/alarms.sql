CREATE TABLE alarm (
    alarm_id bigserial PRIMARY KEY,
    object_class text,
    object_name text,
    notification_id text,
    severity text,
    event_type text,
    probable_cause text,
    last_update_time bigint,
    event_time bigint,
    event_source text,
    specific_problem text,
    trend_indication text,
    monitored_attribute text,
    additional_text text,
    predicate text,
    ack boolean,
    ack_user_id text,
    ack_comment text,
    report_id text,
    port_id integer,
    host_name text
);

-- Every processed message: the alarm as it stood after that message.
CREATE TABLE alarm_log (
    log_id bigserial PRIMARY KEY,
    LIKE alarm
);
