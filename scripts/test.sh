#!/usr/bin/env bash
# Builds the rules engine and runs its tests on a fresh database.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/db.sh
bash scripts/i18n.sh
mvn -B clean test
