#!/bin/sh
# Stops the backend stand-in started by run.sh.
cd "$(dirname "$0")"
[ -f server.pid ] && kill "$(cat server.pid)" 2>/dev/null; rm -f server.pid
