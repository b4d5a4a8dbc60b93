#!/usr/bin/env bash
# The README's start: starts the XMPP server (prosody) from stubs/, then runs the app on the
# Robolectric host (org.belrito.stubs.host.AppStart, which also starts the XSI stand-in on
# port 18080), prints the texts of the screen the app ends on and saves target/start-screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
if [ -f stubs/prosody/start.sh ]; then
  bash stubs/prosody/start.sh
fi
mvn -q -B test-compile exec:exec@start
