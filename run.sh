#!/bin/bash
# Starts PMMIDlet in MicroEmulator (builds first if the jar is missing or older than a source).
# Keys: arrows, Enter = fire, F1/F2 = left/right soft key. Without a display:
#   Xvfb :77 -screen 0 800x900x24 & DISPLAY=:77 ./run.sh
set -e
cd "$(dirname "$0")"
if [ ! -f target/pmgame.jar ] || [ -n "$(find pom.xml src stubs tools data -newer target/pmgame.jar 2>/dev/null | head -1)" ]; then
    mvn -q -B -DskipTests package
fi
[ -f target/run.cp ] || mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/run.cp
# MicroEmulator keeps its record stores under user.home, which Java takes from the user account,
# not from $HOME: passing it lets HOME=/tmp/x ./run.sh start with its own saves.
exec java -Duser.home="$HOME" -cp "$(cat target/run.cp)" org.microemu.app.Main \
    --appclasspath target/pmgame.jar --propertiesjad target/pmgame.jad PMMIDlet "$@"
