#!/usr/bin/env bash
# Opens a phone: MicroEmulator's window running MainMidlet, with BlueCove's emulated radio.
# The first phone also starts BlueCove's RMI service on loopback port $PHONE_RMI_PORT (default
# 8090); running this again opens another phone whose radio meets the first. Each phone keeps
# its own save under .phones/N.
set -eu
cd "$(dirname "$0")"
port=${PHONE_RMI_PORT:-8090}
if [ ! -f target/game.jar ] || [ ! -f target/game-stubs.jar ] || [ -n "$(find src stubs pom.xml -newer target/game.jar -type f | head -n 1)" ]; then
	mvn -q -DskipTests package
fi
[ target/classpath.txt -nt pom.xml ] || mvn -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="target/game-stubs.jar:$(cat target/classpath.txt)"
mkdir -p .phones
# No sound card: MMAPI plays into ALSA's null device (stubs/asound.conf).
[ -e /dev/snd ] || export ALSA_CONFIG_PATH="$PWD/stubs/asound.conf"
if ! (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
	java -cp "$cp" -Djava.rmi.server.hostname=127.0.0.1 com.intel.bluetooth.rmi.Server --port "$port" > .phones/radio.log 2>&1 &
	for _ in $(seq 50); do (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break; sleep 0.2; done
fi
n=1
while :; do
	mkdir -p ".phones/$n"
	rc=0
	flock -n -E 99 ".phones/$n/lock" java -cp "$cp" -Duser.home="$PWD/.phones/$n" \
		-Dbluecove.stack=emulator -Dbluecove.emulator.class=com.intel.bluetooth.PhoneBluetoothEmulator \
		-Dbluecove.emu.rmiRegistryHost=127.0.0.1 -Dbluecove.emu.rmiRegistryPort="$port" \
		org.microemu.app.Main --appclasspath target/game.jar MainMidlet "$@" || rc=$?
	[ "$rc" = 99 ] || exit "$rc"
	n=$((n + 1))
done
