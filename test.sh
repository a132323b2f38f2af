#!/usr/bin/env bash
# Builds and runs all tests: AARs onto the class path (bootstrap), then Maven's test phase.
set -euo pipefail
cd "$(dirname "$0")"
./bootstrap.sh
mvn -B test "$@"
