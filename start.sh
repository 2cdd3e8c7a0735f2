#!/usr/bin/env bash
# The start: builds if needed, then launches MainActivity under Robolectric and answers the lines
# typed on standard input (README).
set -euo pipefail
cd "$(dirname "$0")"
export MAVEN_OPTS="${MAVEN_OPTS:-} --add-opens=java.base/java.io=ALL-UNNAMED"
exec mvn -q -B test-compile exec:java
