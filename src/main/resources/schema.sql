-- PostgreSQL schema of the shared configuration files, written by RelationalRepository and read by
-- ShareConfigurationDownload.
create table if not exists Configuration (
	filename varchar(255) not null,
	content bytea,
	version integer,
	application varchar(255) not null,
	primary key (filename, application)
);

create sequence if not exists seq_revision;
