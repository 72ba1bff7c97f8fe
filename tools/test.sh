#!/bin/sh
# Builds the app and its tests (fetching what the build needs), then runs the tests offline in a
# network namespace of their own that has only a loopback interface, so that no test (peer
# discovery and UPnP use multicast) can reach beyond this machine.
set -e
cd "$(dirname "$0")/.."
mvn -B -DskipTests verify
mvn -B -q dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:3.2.5
unshare -rn sh -c 'ip link set lo up && ip link set lo multicast on && mvn -B -o verify'
