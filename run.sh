#!/bin/sh
# Starts the MIDlet in MicroEmulator's window. The online portal's host name
# reaches its stand-in, stubs/portal/ served by http-server on 127.0.0.1,
# through the emulator's proxy settings; the server stops with the program.
set -e
cd "$(dirname "$0")"
PORT=${PORTAL_PORT:-8642}
[ -x node_modules/.bin/http-server ] || npm install --no-audit --no-fund
mvn -q package -DskipTests
(cd target && jar xf oplayer.jar META-INF/MANIFEST.MF)
node_modules/.bin/http-server stubs/portal -a 127.0.0.1 -p "$PORT" -c-1 -s &
SERVER=$!
trap 'kill $SERVER' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" \
  -cp target/lib/microemulator-2.0.4.jar:target/classes org.microemu.app.Main \
  --quit --appclasspath target/oplayer.jar --propertiesjad target/META-INF/MANIFEST.MF VideoMIDlet
