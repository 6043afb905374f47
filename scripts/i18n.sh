#!/usr/bin/env bash
# Puts the rule message files in the folder RuleSearchTextBuilder reads them from (the folder its
# RULE_I18N_BASE_FOLDER names).
set -euo pipefail
cd "$(dirname "$0")/.."
FOLDER=$(sed -n 's/.*RULE_I18N_BASE_FOLDER = "\([^"]*\)".*/\1/p' 004_marvin/src/main/java/com/sysavio/marvin/services/RuleSearchTextBuilder.java)
mkdir -p "$FOLDER"
cp 004_marvin/src/main/resources/ruleMgmt/i18n/*.properties "$FOLDER"/
