#!/usr/bin/env bash
# Compiles all of src/main/java (no file left out) in a build folder of its own, one run at a
# time, and prints the compiler's errors, or those in paths that match the given patterns.
# Usage: build/check.sh [grep pattern ...]     e.g. build/check.sh data/repository
cd "$(dirname "$0")/.."
: > /tmp/printbee-none.txt
out=$(flock /tmp/printbee-check.lock mvn -o -B -q -Dbuild.dir=/tmp/printbee-check \
  -Dbuild.excludes=/tmp/printbee-none.txt compile 2>&1)
errors=$(printf '%s\n' "$out" | grep -E '^\[ERROR\] /' | grep -v '\.kt:\[' | sed -E 's#^\[ERROR\] /tmp/printbee-check/app-src/#src/main/java/#')
if [ $# -gt 0 ]; then
  pat=$(IFS='|'; echo "$*")
  errors=$(printf '%s\n' "$errors" | grep -E "$pat")
fi
if [ -z "$(printf '%s\n' "$out" | grep -E '^\[ERROR\] /')" ] && printf '%s\n' "$out" | grep -q 'BUILD FAILURE\|\[ERROR\]'; then
  printf '%s\n' "$out" | tail -20
fi
printf '%s\n' "$errors" | grep -v '^$'
echo "errors shown: $(printf '%s\n' "$errors" | grep -c '^src')  (all files: $(printf '%s\n' "$out" | grep -E '^\[ERROR\] /' | grep -vc '\.kt:\['))"
