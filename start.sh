#!/bin/bash
# The start command: bash start.sh CONFIG.json|down [TAP...]
# Builds the app, then runs it on Robolectric through StartApp (src/start), which serves CONFIG.json
# from the config server stand-in, launches the home screen and plays the taps.
set -e
[ -f "$1" ] && set -- "$(realpath "$1")" "${@:2}"
cd "$(dirname "$0")"
mvn -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -Drobolectric.usePreinstrumentedJars=false -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
    com.norvano.download.pro.StartApp "$@"
