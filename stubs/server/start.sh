#!/bin/sh
# Starts PostgreSQL (with PostGIS, data in .data/) and the Parse server on http://127.0.0.1:1337/parse.
#   start.sh               runs in the foreground until Ctrl-C, then stops both
#   start.sh --background  returns once /parse/health answers;  stop.sh (or start.sh --stop) stops both
set -e
cd "$(dirname "$0")"
D=$PWD/.data PGD=$PWD/.data/pg BIN=/usr/lib/postgresql/15/bin PGPORT=5433
export PGPORT
pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
stop() {
  [ -f "$D/server.pid" ] && kill "$(cat "$D/server.pid")" 2>/dev/null || true
  rm -f "$D/server.pid"
  [ -f "$D/pgdir" ] && pg $BIN/pg_ctl -D "$(cat "$D/pgdir")" -m fast stop >/dev/null 2>&1 || true
}
[ "$1" = --stop ] && { stop; exit 0; }

[ -f /usr/share/postgresql/15/extension/postgis.control ] ||
  { apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql postgresql-15-postgis-3; }
[ -d node_modules ] || npm ci --no-audit --no-fund
mkdir -p "$D/files" "$D/mail" "$PGD"
if [ "$(id -u)" = 0 ]; then # postgres refuses root: the cluster belongs to the postgres user
  chown postgres "$PGD"
  runuser -u postgres -- test -w "$PGD" || { PGD=/var/tmp/belrotia-pg; mkdir -p $PGD; chown postgres $PGD; }
fi
echo "$PGD" > "$D/pgdir"
[ -f "$PGD/PG_VERSION" ] || pg $BIN/initdb -D "$PGD" -U postgres -A trust >/dev/null
pg $BIN/pg_ctl -D "$PGD" -l "$PGD/log" -w -o "-h 127.0.0.1 -p $PGPORT -k ''" start >/dev/null
psql -h 127.0.0.1 -U postgres -tAc "select 1 from pg_database where datname='belrotia'" | grep -q 1 ||
  psql -h 127.0.0.1 -U postgres -qc "create database belrotia"
PGOPTIONS="-c client_min_messages=warning" psql -h 127.0.0.1 -U postgres -d belrotia -qc "create extension if not exists postgis"

node index.js > "$D/server.log" 2>&1 &
echo $! > "$D/server.pid"
trap 'stop; exit 0' INT TERM
i=0; until curl -sf http://127.0.0.1:1337/parse/health >/dev/null; do
  kill -0 "$(cat "$D/server.pid")" 2>/dev/null && [ $i -lt 60 ] || { cat "$D/server.log"; stop; exit 1; }
  i=$((i+1)); sleep 1
done
echo "Parse server on http://127.0.0.1:1337/parse (log: $D/server.log)"
[ "$1" = --background ] && exit 0
wait "$(cat "$D/server.pid")" || true; stop
