#!/usr/bin/env bash
# Starts the chat stand-in (prosody, see prosody.cfg.lua) on 127.0.0.1:5222 unless it runs already.
# Makes its self-signed certificate and a Java trust store holding it (target/prosody/truststore.jks,
# which the tests and the start command hand to the JVM). Usage: prosody.sh TARGET_DIR
set -euo pipefail
dir=$(mkdir -p "$1/prosody" && cd "$1/prosody" && pwd)
here=$(cd "$(dirname "$0")" && pwd)
if [ ! -f "$dir/chat.crt" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=203.0.113.10" \
    -keyout "$dir/chat.key" -out "$dir/chat.crt" 2>/dev/null
  rm -f "$dir/truststore.jks"
  keytool -importcert -noprompt -alias chat -file "$dir/chat.crt" \
    -keystore "$dir/truststore.jks" -storepass changeit >/dev/null
fi
mkdir -p "$dir/data"
sed "s#@DIR@#$dir#g; s#@STUBS@#$here#g" "$here/prosody.cfg.lua" > "$dir/prosody.cfg.lua"
# ours runs when the process of our pid file holds the port (another server may hold it instead)
running() {
  [ -f "$dir/prosody.pid" ] && grep -q "pid=$(cat "$dir/prosody.pid")," <<< "$(ss -ltnpH 'sport = :5222')"
}
running && exit 0
[ -f "$dir/prosody.pid" ] && kill "$(cat "$dir/prosody.pid")" 2>/dev/null && sleep 0.5
prosody --config "$dir/prosody.cfg.lua" -D
for _ in $(seq 50); do
  running && exit 0
  sleep 0.2
done
echo "prosody did not start on 127.0.0.1:5222 (held by another server?); see $dir/prosody.log" >&2
exit 1
