#!/usr/bin/env bash
# Builds and runs all tests: AARs onto the class path (bootstrap), the server stand-in started, then Maven's test phase.
set -euo pipefail
cd "$(dirname "$0")"
./bootstrap.sh
stubs/server/run.sh
trap stubs/server/stop.sh EXIT
mvn -B test "$@"
