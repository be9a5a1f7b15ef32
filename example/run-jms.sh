#!/usr/bin/env bash
# SOAP over JMS in one JVM: builds the project, runs rmi2soap -mdb on example.Demo, compiles
# DemoImpl on that message-driven skeleton into target/example-jms, and runs example.DemoMdb
# (embedded ActiveMQ broker on vm://, the container's part, DemoClient's calls over jms://queue/demo).
set -euo pipefail
cd "$(dirname "$0")/.."
OUT=target/example-jms

mvn -B -ntp -q package -DskipTests
rm -rf "$OUT" && mkdir -p "$OUT/classes"
CP="target/classes:target/lib/*"

javac -nowarn -d "$OUT/classes" -cp "$CP" example/src/example/{Demo,Person,DemoException}.java
java -cp "$CP:$OUT/classes" com.syrorio.jbroker.tools.rmi2soap.Main -d "$OUT/src" -mdb example.Demo
javac -nowarn -d "$OUT/classes" -cp "$CP:$OUT/classes" "$OUT"/src/example/*.java example/src/example/{DemoImpl,DemoClient,DemoMdb}.java

exec java -Dslf4j.internal.verbosity=ERROR -cp "$OUT/classes:$CP" example.DemoMdb
