#!/usr/bin/env bash
# Starts or stops the backend on this machine: Debian's PostgreSQL (installed when missing, its
# cluster started, role and database created) and parse-server (server/start.js) on 127.0.0.1:1337.
#   bash server/backend.sh start    # returns once /parse/health answers
#   bash server/backend.sh stop     # stops what start started
set -euo pipefail
cd "$(dirname "$0")"
run=$PWD/.run
mkdir -p "$run"
db_password=${DB_PASSWORD:-virtualdress}

start() {
  if ! command -v pg_ctlcluster >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
  fi
  version=$(ls /etc/postgresql | sort -n | tail -n1)
  if ! pg_lsclusters -h | grep -q "^$version main .* online"; then
    pg_ctlcluster "$version" main start
    echo "$version" > "$run/postgres-started"
  fi
  su postgres -c "psql -q -v ON_ERROR_STOP=1 -v pw=$db_password" <<'SQL'
SELECT 'CREATE ROLE virtualdress LOGIN' WHERE NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'virtualdress') \gexec
ALTER ROLE virtualdress PASSWORD :'pw';
SELECT 'CREATE DATABASE virtualdress OWNER virtualdress' WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = 'virtualdress') \gexec
SQL
  [ -d node_modules ] || npm ci --no-audit --no-fund
  DATABASE_URI=${DATABASE_URI:-postgres://virtualdress:$db_password@127.0.0.1:5432/virtualdress} \
    nohup node start.js > "$run/parse-server.log" 2>&1 &
  echo $! > "$run/parse-server.pid"
  for _ in $(seq 120); do
    if curl -sf http://127.0.0.1:1337/parse/health >/dev/null; then return 0; fi
    sleep 0.5
  done
  cat "$run/parse-server.log" >&2
  echo "parse-server did not answer on /parse/health" >&2
  return 1
}

stop() {
  if [ -f "$run/parse-server.pid" ]; then
    kill "$(cat "$run/parse-server.pid")" 2>/dev/null || true
    rm -f "$run/parse-server.pid"
  fi
  if [ -f "$run/postgres-started" ]; then
    pg_ctlcluster "$(cat "$run/postgres-started")" main stop
    rm -f "$run/postgres-started"
  fi
}

"$1"
