#!/usr/bin/env bash
# Compiles the build's main sources (less build/excludes.txt) and the test sources with stubs/, in
# a build folder of its own, one run at a time; prints the compiler's errors.
cd "$(dirname "$0")/.."
flock /tmp/printbee-check.lock mvn -o -B -q -Dbuild.dir=/tmp/printbee-stubs test-compile 2>&1 \
  | grep -E '^\[ERROR\]' | grep -v '\.kt:\[' | head -${LINES_MAX:-80}
