#!/usr/bin/env bash
# Runs example.DemoClient against the server that run-server.sh started (port: first argument,
# default 8090).
set -euo pipefail
cd "$(dirname "$0")/.."
OUT=target/example
exec java -cp "$OUT/classes:target/classes:target/lib/*" example.DemoClient "http://127.0.0.1:${1:-8090}/demo"
