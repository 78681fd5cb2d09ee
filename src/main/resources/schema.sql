-- Tables and sequences the library reads and writes (Oracle SQL; runs on H2 in MODE=Oracle).

-- platform/log/ActionLog
create sequence seq_int_action_log_id;

create table int_action_log (
    int_action_log_id     number(19)     not null primary key,
    action_module         varchar2(50)   not null,
    action_id             varchar2(50)   not null,
    action_identifier     varchar2(50),
    action_result         varchar2(50),
    received_date         date           not null,
    executed_date         date           not null,
    executed_by           varchar2(50),
    overall_process_time  number(19),
    log_file_path         varchar2(500),
    submitted_by          varchar2(50),
    execution_id          varchar2(50),
    external_process_time number(19),
    custom_result         varchar2(50)
);

-- platform/log/ActionLogContextItem
create sequence seq_int_action_log_context_id;

create table int_action_log_context (
    int_action_log_context_id number(19)     not null primary key,
    int_action_log_id         number(19)     not null references int_action_log (int_action_log_id),
    context_name              varchar2(100)  not null,
    context_value             varchar2(4000) not null
);

-- action/config/ActionConfiguration: a row with enabled 0 switches the action off
create table int_action_config (
    action_module varchar2(50) not null,
    action_id     varchar2(50) not null,
    enabled       number(1)    not null,
    primary key (action_module, action_id)
);

-- platform/log/ExceptionLogDBAccess (lengths as cut by ExceptionLogHelper)
create sequence seq_jvm_exception_id;

create table jvm_exception (
    exception_id   number(19)     not null primary key,
    jvm_id         varchar2(32),
    exception_date date,
    class_type     varchar2(60),
    message        varchar2(128),
    source_class   varchar2(100),
    line_number    number(10),
    stack_trace    varchar2(4000),
    user_context   varchar2(50),
    product_line   varchar2(50),
    other_details  varchar2(255),
    log_file_name  varchar2(500),
    application_id varchar2(50),
    client_ip      varchar2(15),
    session_id     varchar2(100),
    ehi_visitor_id varchar2(100),
    user_agent     varchar2(500)
);

-- web/service/db: ENABLED 'Y' or 'N'; URL_PATTERN starts with '/'
create sequence seq_int_service_status_id;

create table int_service_status (
    int_service_status_id number(19)    not null primary key,
    application_name      varchar2(50)  not null,
    service_name          varchar2(100) not null,
    service_type          varchar2(20)  not null,
    url_pattern           varchar2(500) not null,
    enabled               char(1)       not null,
    updated_by            varchar2(50),
    updated_when          date
);
