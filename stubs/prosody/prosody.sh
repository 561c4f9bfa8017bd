#!/bin/sh
# Starts or stops the Prosody chat server for the app on this machine (stubs/): prosody.sh start|stop
# The config it runs, .prosody/prosody.cfg.lua, also serves prosodyctl to make accounts. Each start
# begins with no accounts and no stored messages: the backend stand-in makes the accounts.
cd "$(dirname "$0")/../.." || exit 1
dir=$(pwd)/.prosody
case "$1" in
start)
	rm -rf "$dir/data"
	mkdir -p "$dir/data"
	sed "s|@DIR@|$dir|g" stubs/prosody/prosody.cfg.lua > "$dir/prosody.cfg.lua"
	prosody --config "$dir/prosody.cfg.lua" -D
	for i in $(seq 50); do [ -s "$dir/prosody.pid" ] && break; sleep 0.1; done
	;;
stop)
	[ -s "$dir/prosody.pid" ] && kill "$(cat "$dir/prosody.pid")"
	rm -f "$dir/prosody.pid"
	;;
esac
