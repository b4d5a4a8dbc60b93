#!/usr/bin/env bash
# Starts the XMPP server for the app and its tests: Debian's prosody on 127.0.0.1:5222,
# domain belrito.test, MUC on conference.belrito.test, users alice/alice-pass and bob/bob-pass.
# Installs prosody when missing; runs it as a background process of its own (not the system
# service), with its data, pid and log under target/prosody. Does nothing when it already runs.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
root="$(cd "$here/../.." && pwd)"
export BELRITO_PROSODY_DIR="${BELRITO_PROSODY_DIR:-$root/target/prosody}"
export BELRITO_PROSODY_MODULES="$here/modules"

port_open() { (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; }
pidfile="$BELRITO_PROSODY_DIR/prosody.pid"

if [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null && port_open; then
  echo "prosody: already listening on 127.0.0.1:5222"
  exit 0
fi
if ! command -v prosody >/dev/null; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update
  apt-get install -y prosody
fi
# the package's own service (VirtualHost localhost), started on installation, would hold the port
if port_open; then
  prosodyctl stop >/dev/null 2>&1 || true
  for _ in $(seq 1 50); do port_open || break; sleep 0.2; done
fi

mkdir -p "$BELRITO_PROSODY_DIR/data"
cfg="$BELRITO_PROSODY_DIR/prosody.cfg.lua"
cp "$here/prosody.cfg.lua" "$cfg"
for user in alice bob; do
  prosodyctl --config "$cfg" register "$user" belrito.test "$user-pass" >/dev/null
done
nohup prosody --config "$cfg" -F >"$BELRITO_PROSODY_DIR/console.log" 2>&1 &
for _ in $(seq 1 100); do
  if port_open; then
    echo "prosody: listening on 127.0.0.1:5222 (data in $BELRITO_PROSODY_DIR)"
    exit 0
  fi
  sleep 0.2
done
echo "prosody did not start:" >&2
cat "$BELRITO_PROSODY_DIR/console.log" "$BELRITO_PROSODY_DIR/prosody.log" >&2 || true
exit 1
