#!/usr/bin/env bash
# Creates the platform's database `kingle` in PostgreSQL on 127.0.0.1 and loads every schema-*.sql beside this file.
set -e
here=$(cd "$(dirname "$0")" && pwd)
psql -h 127.0.0.1 -U postgres -tAc "SELECT 1 FROM pg_database WHERE datname='kingle'" | grep -q 1 \
  || createdb -h 127.0.0.1 -U postgres kingle
for f in "$here"/schema-*.sql; do
  [ -e "$f" ] || continue
  PGOPTIONS="-c client_min_messages=warning" psql -h 127.0.0.1 -U postgres -d kingle -v ON_ERROR_STOP=1 -q -f "$f"
done
