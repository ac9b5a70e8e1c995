#!/bin/bash
# Starts the servers the MIDlet talks to, on loopback, unless they are already running:
# Prosody (Debian's package) with stubs/prosody/prosody.cfg.lua, data in stubs/data/.
cd "$(dirname "$0")"
DATA=$PWD/data
mkdir -p "$DATA"
if ! (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then
	sed "s#@DATA@#$DATA#g" prosody/prosody.cfg.lua > "$DATA/prosody.cfg.lua"
	nohup prosody --config "$DATA/prosody.cfg.lua" > "$DATA/prosody.out" 2>&1 &
	for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && break; sleep 0.2; done
fi
# The service stand-in (stubs/src/stubs/Services.java), built into target/classes (or $STUB_CLASSES).
if ! (exec 3<>/dev/tcp/127.0.0.3/80) 2>/dev/null; then
	nohup java -Djdk.net.hosts.file=$PWD/hosts -cp ${STUB_CLASSES:-../target/classes} stubs.Services . > "$DATA/services.out" 2>&1 &
	for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.3/80) 2>/dev/null && break; sleep 0.2; done
fi
