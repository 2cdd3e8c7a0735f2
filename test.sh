#!/usr/bin/env bash
# Builds from clean and runs the tests; prints one 'N passed, N failed' line from Surefire's
# reports (mvn -q hides its summary).
set -uo pipefail
cd "$(dirname "$0")"
rm -rf target
mvn -q -B test
rc=$?
tests=0; bad=0
for f in target/surefire-reports/TEST-*.xml; do
  [ -f "$f" ] || continue
  line=$(grep -m1 '<testsuite ' "$f")
  n() { echo "$line" | sed -n "s/.* $1=\"\([0-9]*\)\".*/\1/p"; }
  tests=$((tests + $(n tests))); bad=$((bad + $(n failures) + $(n errors)))
done
echo "$((tests - bad)) passed, $bad failed"
exit $rc
