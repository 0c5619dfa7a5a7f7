-- Stand-in tables of the outside programs, which no registry serves: the group
-- membership of the zapatec framework and the member table of the forum MVNForum,
-- with the columns that this project uses. Loaded by src/main/sql/setup.sh.

create table if not exists zp_group_member (
	name text not null,
	group_name text not null
);

create table if not exists mvnforummember (
	memberid serial primary key,
	membername text not null unique,
	memberpassword text, memberfirstemail text, memberemail text,
	memberemailvisible integer, membernamevisible integer,
	memberfirstip text, memberlastip text, memberviewcount integer, memberpostcount integer,
	membercreationdate timestamp, membermodifieddate timestamp, memberlastlogon timestamp,
	memberoption integer, memberstatus integer, memberactivatecode text, membertemppassword text,
	membermessagecount integer, membermessageoption integer, memberpostsperpage integer, memberwarncount integer,
	membervotecount integer, membervotetotalstars integer, memberrewardpoints integer, membertitle text,
	membertimezone integer, membersignature text, memberavatar text, memberskin text, memberlanguage text,
	memberfirstname text, memberlastname text, membergender integer, memberbirthday timestamp,
	memberaddress text, membercity text, memberstate text, membercountry text,
	memberphone text, membermobile text, memberfax text, membercareer text,
	memberhomepage text, memberyahoo text, memberaol text, membericq text, membermsn text,
	membercoollink1 text, membercoollink2 text
);
