#!/bin/bash
# Starts the stand-in servers for a build, from the project root: usage start.sh <java> <log file>.
# 1. Makes the shared TLS keystore target/stubs.p12 (password changeit) unless it exists and is newer than
#    stubs/hosts; its SAN lists every host of stubs/hosts.
# 2. Starts stubs/server/StubServer.java in its own JVM, watching the build's JVM (this script's parent): it ends
#    when that build ends. If another build already runs it, the new one registers this build with it and exits.
# 3. Waits until ports 80 and 443 answer.
K=target/stubs.p12
mkdir -p target
if ! { [ -f "$K" ] && [ "$K" -nt stubs/hosts ]; }; then
  san=$(awk '!/^#/ && NF > 1 { for (i = 2; i <= NF; i++) printf ",dns:%s", $i }' stubs/hosts)
  keytool -genkeypair -alias stubs -keyalg RSA -validity 3650 -dname CN=stubs -ext "SAN=${san#,}" \
    -keystore "$K.$$" -storetype PKCS12 -storepass changeit -keypass changeit 2>/dev/null && mv -f "$K.$$" "$K"
  rm -f "$K.$$"
fi
mkdir -p "$(dirname "$2")"
nohup "$1" stubs/server/StubServer.java "$K" stubs/server/data --watch "$PPID" > "$2" 2>&1 < /dev/null &
for i in $(seq 1 200); do
  (exec 3<> /dev/tcp/127.0.0.1/80) 2> /dev/null && (exec 3<> /dev/tcp/127.0.0.1/443) 2> /dev/null && exit 0
  sleep 0.3
done
echo "stub servers did not start, see $2" >&2
exit 1
