-- run after the library's schema.sql by ExampleAppModule

create table example_note (
    note_id   varchar2(50)  not null primary key,
    note_text varchar2(500)
);

-- an operator switched the old note address off: /legacy/note/{id} answers 503
insert into int_service_status
    (int_service_status_id, application_name, service_name, service_type, url_pattern, enabled, updated_by, updated_when)
values
    (seq_int_service_status_id.nextval, 'example', 'notes', 'REST', '/legacy/note/{id}', 'N', 'example', sysdate);
