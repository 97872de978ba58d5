#!/usr/bin/env bash
# Builds the app, starts the stand-in backend (stubs/) and runs MainActivity under Robolectric,
# playing the page's script from standard input (see README.md).
set -eo pipefail
cd "$(dirname "$0")"
port=${BACKEND_PORT:-18443}
keystore=target/stub-backend.p12
log=$(mktemp)
{ mvn -q -B test-compile && mvn -q -B dependency:build-classpath -DexcludeTypes=aar -Dmdep.outputFile=target/test-cp.txt; } >"$log" 2>&1 \
  || { cat "$log"; exit 1; }
java stubs/backend/BackendStub.java "$port" stubs/www "$keystore" changeit &
backend=$!
trap 'kill $backend 2>/dev/null' EXIT
for _ in $(seq 100); do (exec 3<>"/dev/tcp/localhost/$port") 2>/dev/null && break; sleep 0.1; done
java -Drobolectric.usePreinstrumentedJars=false -Debookreader.baseUrl="https://localhost:$port/" \
  -Djavax.net.ssl.trustStore="$keystore" -Djavax.net.ssl.trustStorePassword=changeit \
  -cp "target/test-classes:target/classes:$(cat target/test-cp.txt)" org.junit.runner.JUnitCore com.belvimex.ebookreader.Launcher 2>&1 \
  | grep --line-buffered -v -E '^\.?Intent = Intent \{|^\[Robolectric\] WARN'
