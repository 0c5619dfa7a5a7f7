#!/usr/bin/env bash
# Starts the local PostgreSQL server if it is not running (installing Debian's postgresql
# where it is missing), creates the role and the database of the settings and loads the tables.
# The settings, read by the tests the same way: BLOKI_DB_URL, BLOKI_DB_USER, BLOKI_DB_PASSWORD.
set -e
cd "$(dirname "$0")/../../.."
URL=${BLOKI_DB_URL:-jdbc:postgresql://localhost:5432/bloki}
DBUSER=${BLOKI_DB_USER:-bloki}
export PGPASSWORD=${BLOKI_DB_PASSWORD:-bloki}
HOSTPORT=${URL#jdbc:postgresql://}; HOSTPORT=${HOSTPORT%%/*}
HOST=${HOSTPORT%%:*}; PORT=5432; [[ $HOSTPORT == *:* ]] && PORT=${HOSTPORT##*:}
DB=${URL##*/}; DB=${DB%%\?*}

if ! command -v pg_ctlcluster >/dev/null; then
	apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
if ! pg_isready -q -h "$HOST" -p "$PORT"; then
	VER=$(ls /usr/lib/postgresql | sort -n | tail -1)
	pg_lsclusters -h | grep -q "^$VER main" || pg_createcluster -p "$PORT" "$VER" main
	pg_ctlcluster "$VER" main start
fi
admin() { runuser -u postgres -- psql -q -p "$PORT" -v ON_ERROR_STOP=1 -tA "$@"; }
admin -c "select 1 from pg_roles where rolname='$DBUSER'" | grep -q 1 ||
	admin -c "create role \"$DBUSER\" login password '$PGPASSWORD'"
admin -c "select 1 from pg_database where datname='$DB'" | grep -q 1 ||
	admin -c "create database \"$DB\" owner \"$DBUSER\""
PGOPTIONS=--client-min-messages=warning psql -q -h "$HOST" -p "$PORT" -U "$DBUSER" -d "$DB" -v ON_ERROR_STOP=1 \
	-f src/main/sql/bloki.sql -f stubs/outside.sql
