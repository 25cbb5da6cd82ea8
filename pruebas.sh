#!/usr/bin/env bash
# Builds and tests the library: starts a throwaway PostgreSQL 15 cluster on 127.0.0.1, loads
# src/main/resources/esquema.sql into a new database, runs `mvn -B test` against it and stops the
# cluster whatever the outcome. Exits with the status of the test run.
set -u
cd "$(dirname "$0")"
BIN=/usr/lib/postgresql/15/bin
if [ ! -x "$BIN/pg_ctl" ]; then
    apt-get update && apt-get install -y postgresql || exit 1
fi
DATOS=$(mktemp -d)
PUERTO=${PUERTO:-55432}
COMO=()
if [ "$(id -u)" = 0 ]; then
    chown postgres "$DATOS"
    COMO=(runuser -u postgres --)
fi
detener() {
    "${COMO[@]}" "$BIN/pg_ctl" -D "$DATOS/db" -m fast stop >/dev/null 2>&1
    rm -rf "$DATOS"
}
trap detener EXIT
"${COMO[@]}" "$BIN/initdb" -D "$DATOS/db" -U postgres -A trust -E UTF8 --locale=C >/dev/null || exit 1
"${COMO[@]}" "$BIN/pg_ctl" -D "$DATOS/db" -l "$DATOS/postgres.log" -w \
    -o "-h 127.0.0.1 -p $PUERTO -k $DATOS" start >/dev/null || { cat "$DATOS/postgres.log"; exit 1; }
"${COMO[@]}" "$BIN/psql" -h 127.0.0.1 -p "$PUERTO" -U postgres -q -c "CREATE DATABASE cfd" || exit 1
"${COMO[@]}" "$BIN/psql" -h 127.0.0.1 -p "$PUERTO" -U postgres -d cfd -q -v ON_ERROR_STOP=1 \
    < src/main/resources/esquema.sql || exit 1
mvn -B test -Dcfd.url="jdbc:postgresql://127.0.0.1:$PUERTO/cfd" "$@"
