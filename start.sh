#!/usr/bin/env bash
# Starts the app against the server stand-in: MainActivity under Robolectric (its host here); writes the
# first screen to target/start/.
set -euo pipefail
cd "$(dirname "$0")"
[ -d .aar ] || ./bootstrap.sh
stubs/server/run.sh
trap stubs/server/stop.sh EXIT
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
echo "First screen: target/start/first-screen.png (its text: target/start/first-screen.txt)"
