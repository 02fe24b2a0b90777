#!/usr/bin/env bash
# Starts the app here: builds it, starts the backend stand-in (stubs/server) on 127.0.0.1, launches
# MainActivity under Robolectric pointed at it, prints what the screen shows, and stops the server.
set -e
cd "$(dirname "$0")/.."
port=${PORT:-8089}
mvn -q -B test-compile
java stubs/server/StubServer.java "$port" &
server=$!
trap 'kill $server' EXIT
for i in $(seq 60); do
    curl -s "http://127.0.0.1:$port/miaomiao/api/records" >/dev/null && break
    sleep 0.5
done
mvn -q -B exec:exec@start -Dmiaomiao.api="http://127.0.0.1:$port/miaomiao/"
