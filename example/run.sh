#!/usr/bin/env bash
# Builds the library, then compiles and runs the example against it.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/example-classpath.txt
classpath="target/classes:$(cat target/example-classpath.txt)"
rm -rf target/example target/example-logs
mkdir -p target/example
javac -d target/example -cp "$classpath" example/demo/*.java
cp example/eltatia_logger.properties target/example/
java -cp "target/example:$classpath" demo.Example
echo "--- log file:"
cat target/example-logs/*.log
