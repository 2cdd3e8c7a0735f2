#!/usr/bin/env bash
# The start: builds if needed, then launches MainActivity under Robolectric and answers the lines
# typed on standard input (README). Paths in those lines are taken from the current folder.
set -euo pipefail
export MAVEN_OPTS="${MAVEN_OPTS:-} --add-opens=java.base/java.io=ALL-UNNAMED"
exec mvn -q -B -f "$(dirname "$0")/pom.xml" test-compile exec:java
