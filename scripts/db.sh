#!/usr/bin/env bash
# Creates the rules engine's database anew (name from RULES_DB, default "rules") and loads its schema.
set -euo pipefail
cd "$(dirname "$0")/.."
DB="${RULES_DB:-rules}"
psql -h 127.0.0.1 -U postgres -q -v ON_ERROR_STOP=1 -c "drop database if exists $DB" -c "create database $DB"
psql -h 127.0.0.1 -U postgres -q -v ON_ERROR_STOP=1 -d "$DB" -f 002_sysavio/src/main/resources/rules-schema.sql
