#!/usr/bin/env bash
# Starts the app as its users would, on Robolectric as the Android host, with the stand-ins of stubs/
# on this machine; prints the first screen's text and writes its screenshot.
# Options are Java system properties, e.g. -Dmojo.signin.email=... (see README.md).
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test-cp.txt > target/start-build.log 2>&1 \
  || { cat target/start-build.log; exit 1; }
exec java -Drobolectric.usePreinstrumentedJars=false -Xmx3g --add-opens java.base/java.io=ALL-UNNAMED "$@" \
  -cp "target/test-classes:target/classes:$(cat target/test-cp.txt)" com.symeria.mojodroid.AppStart
