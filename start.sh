#!/usr/bin/env bash
# Starts the Eclipse IDE workbench with the Symbol Browser and its stand-in bundles.
# Usage: bash start.sh <workspace folder>
# The bundle list is the one that the test run resolved; the tests run first when it is missing.
set -e
[ -n "$1" ] || { echo "usage: bash start.sh <workspace folder>" >&2; exit 2; }
workspace=$(realpath -m "$1")
cd "$(dirname "$0")"
tested=target/work/configuration/config.ini
[ -f "$tested" ] || ./mvnw -B -q verify
conf=target/ide/configuration
mkdir -p "$conf"
bundles=$(sed -n 's/^osgi.bundles=//p' "$tested" | tr ',' '\n' \
	| grep -vE 'junit|surefire|opentest4j|apiguardian|-test-' | paste -sd,)
framework=$(sed -n 's/^osgi.framework=file\\:\(.*\)/\1/p' "$tested")
printf 'osgi.bundles=%s\nosgi.bundles.defaultStartLevel=4\neclipse.application=org.eclipse.ui.ide.workbench\n' \
	"$bundles" > "$conf/config.ini"
exec java -jar "$framework" -configuration "$conf" -data "$workspace" -consoleLog
