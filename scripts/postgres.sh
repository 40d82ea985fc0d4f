#!/usr/bin/env bash
# Starts a throwaway PostgreSQL for the tests and the example, as user postgres with trust
# authentication, on 127.0.0.1:$PGPORT (55432 by default) with its data in a fresh folder.
# "bash scripts/postgres.sh stop" stops it.
set -eu
port=${PGPORT:-55432}
dir=${PGDIR:-/tmp/play-quill-pg}
pgbin() { ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1; }
as_postgres() { runuser -u postgres -- "$@"; }
if [ "${1:-start}" = stop ]; then
  as_postgres "$(pgbin)/pg_ctl" -D "$dir" -m fast stop || true
  exit 0
fi
if [ -z "$(pgbin)" ]; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
bin=$(pgbin)
[ -f "$dir/postmaster.pid" ] && as_postgres "$bin/pg_ctl" -D "$dir" -m fast stop || true
rm -rf "$dir"
mkdir -p "$dir"
chown postgres: "$dir"
as_postgres "$bin/initdb" -D "$dir" -U postgres -A trust -E UTF8 --locale=C >/dev/null
as_postgres "$bin/pg_ctl" -D "$dir" -l "$dir/server.log" -w -t 60 -o "-h 127.0.0.1 -p $port -k $dir" start
"$bin/pg_isready" -h 127.0.0.1 -p "$port"
