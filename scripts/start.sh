#!/usr/bin/env bash
# Starts the rules engine (the database must exist: scripts/db.sh creates it).
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/i18n.sh
mvn -B -q compile exec:java
