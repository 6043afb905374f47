#!/usr/bin/env bash
# Puts the rule message files in the folder RuleSearchTextBuilder reads them from.
set -euo pipefail
cd "$(dirname "$0")/.."
FOLDER=/opt/tandbergtv/cms/conf/ruleMgmt/i18n
mkdir -p "$FOLDER"
cp 004_marvin/src/main/resources/ruleMgmt/i18n/*.properties "$FOLDER"/
