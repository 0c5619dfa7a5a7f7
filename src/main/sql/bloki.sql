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

-- the www repository bloki: the layout that blokis without one of their own are shown through, and a home page
insert into page (bloki_name, name, title, category, html)
	select 'www', 'layout', 'Layout', 'layout', '<div><img class="blokiTemplate" title="MenuBarIfLoggedIn" />
<img class="blokiTemplate" title="LoginLogoutButton" /> <img class="blokiTemplate" title="EditPageButton" />
<img class="blokiTemplate" title="NewPageButton" /> <img class="blokiTemplate" title="AdminButton" /></div>
<table><tr><td valign="top"><img class="blokiTemplate" title="IndexPages" name="vertical_titles" /></td>
<td valign="top"><h1><img class="blokiTemplate" title="CurrentPageTitle" /></h1>
<img class="blokiTemplate" title="CurrentPage" name="folder_index" /></td></tr></table>'
	where not exists (select 1 from page where bloki_name = 'www' and name = 'layout');
insert into page (bloki_name, name, title, html)
	select 'www', 'home', 'Welcome to bloki', '<p>Each bloki is a small site of its own: open NAME.localhost:8080 for bloki NAME.</p>'
	where not exists (select 1 from page where bloki_name = 'www' and name = 'home');
