-- the tables of bloki; loaded by setup.sh, safe to load again

-- one row a version of a page; oid numbers the rows (PostgreSQL 12 and later have no system oid)
create table if not exists page (
	oid serial primary key,
	id serial,
	bloki_name text not null,
	name text not null,
	version integer not null default 1,
	privacy text not null default 'public',
	title text not null default '',
	category text not null default 'page',
	html text not null default '',
	entered_on timestamp not null default now(),
	entered_by text not null default '',
	"group" text not null default '',
	locked_by text not null default '',
	css text not null default '',
	charset text not null default '',
	parent integer not null default 0,
	is_folder boolean not null default false
);

-- the newest version of a page
create or replace function max_version(text, text) returns integer as
	'select max(version) from page where bloki_name = $1 and name = $2'
	language sql stable;

create table if not exists category (
	bloki_name text not null,
	name text not null
);

-- the levels of access; a user of a bloki is in the group bloki.level of each of his levels
create table if not exists bloki_level (
	name text primary key,
	level integer not null
);
insert into bloki_level values ('read', 1), ('edit', 2), ('admin', 4) on conflict do nothing;

-- the name of each sum of levels
create table if not exists bloki_access (
	level integer primary key,
	name text not null
);
insert into bloki_access values (1, 'read'), (3, 'read edit'), (7, 'read edit admin') on conflict do nothing;
