#!/usr/bin/env bash
# Runs the given tests (surefire -Dtest pattern) in a build folder of its own, one run at a time.
# Usage: build/test.sh <name of the build folder> '<TestClass or pattern>'
cd "$(dirname "$0")/.."
flock /tmp/printbee-test.lock mvn -o -B -Dbuild.dir=/tmp/printbee-test-$1 -Dtest="$2" -Dsurefire.failIfNoSpecifiedTests=false test 2>&1 \
  | grep -E 'Tests run:|FAIL|ERROR|Exception|expected|at com\.example' | grep -v '^\[INFO\] Download' | head -${LINES_MAX:-60}
