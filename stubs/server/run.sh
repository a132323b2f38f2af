#!/bin/sh
# Starts the backend stand-in (StubServer.java) in the background on 127.0.0.1:${STUB_PORT:-8765},
# building it first if needed; waits until it answers and writes its pid to server.pid.
set -e
cd "$(dirname "$0")"
PORT="${STUB_PORT:-8765}"
if [ ! -d target/dependency ] || [ -n "$(find src pom.xml -newer target/classes -print -quit 2>/dev/null)" ] || [ ! -d target/classes ]; then
  mvn -B -q compile org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies
fi
if [ -f server.pid ] && kill -0 "$(cat server.pid)" 2>/dev/null; then echo "stub already running (pid $(cat server.pid))"; exit 0; fi
STUB_PORT="$PORT" nohup java -Dfile.encoding=UTF-8 -cp "target/classes:target/dependency/*" stub.StubServer > server.log 2>&1 &
echo $! > server.pid
for i in $(seq 1 100); do
  if curl -s -o /dev/null "http://127.0.0.1:$PORT/api/updates/check?version=0"; then echo "stub on http://127.0.0.1:$PORT (pid $(cat server.pid))"; exit 0; fi
  kill -0 "$(cat server.pid)" 2>/dev/null || break
  sleep 0.2
done
echo "stub failed to start, see stubs/server/server.log" >&2; cat server.log >&2; exit 1
