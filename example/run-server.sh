#!/usr/bin/env bash
# Builds the project, runs rmi2soap and rmi2wsdl on example.Demo, compiles the generated classes
# and the example into target/example, and serves DemoImpl in Jetty at http://127.0.0.1:<port>/demo
# until stopped. Port: first argument, default 8090.
set -euo pipefail
cd "$(dirname "$0")/.."
PORT=${1:-8090}
OUT=target/example
URL=http://127.0.0.1:$PORT/demo

mvn -B -ntp -q package -DskipTests
rm -rf "$OUT" && mkdir -p "$OUT/classes"
CP="target/classes:target/lib/*"

javac -nowarn -d "$OUT/classes" -cp "$CP" example/src/example/{Demo,Person,DemoException}.java
java -cp "$CP:$OUT/classes" com.syrorio.jbroker.tools.rmi2soap.Main -d "$OUT/src" -soap "$URL" -verbose example.Demo
java -cp "$CP:$OUT/classes" com.syrorio.jbroker.tools.rmi2wsdl.Main -d "$OUT" -soap "$URL" example.Demo
javac -nowarn -d "$OUT/classes" -cp "$CP:$OUT/classes" "$OUT"/src/example/*.java example/src/example/{DemoImpl,DemoClient}.java

exec java -Dslf4j.internal.verbosity=ERROR -cp "$OUT/classes:$CP" example.DemoImpl "$PORT"
