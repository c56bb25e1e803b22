#!/usr/bin/env bash
# Runs a command with the stand-in school-bus backend (stubs/server/server.py) up on
# https://127.0.0.1:8443, then stops it and exits with the command's exit code.
#
#   bash stubs/server/with-server.sh CMD ARGS...
#
# Under <repo root>/target/stub/ it keeps: cert.pem + key.pem (self-signed, made once), truststore.p12
# (PKCS12, password "changeit", holding cert.pem), hosts (for -Djdk.net.hosts.file), server.log and
# server.pid. CMD runs in the caller's working directory. Tests read these (paths relative to the
# repo root):
#   -Djdk.net.hosts.file=target/stub/hosts -Djavax.net.ssl.trustStore=target/stub/truststore.p12
#   -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12
set -euo pipefail

if [ "$#" -eq 0 ]; then
    echo "usage: bash stubs/server/with-server.sh CMD ARGS..." >&2
    exit 2
fi

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
ROOT="$(cd "$HERE/../.." && pwd)"
STUB="$ROOT/target/stub"
PORT=8443
HOSTS=(api.example schoolbus.example api.schoolbus.example bus-service.example api.service.example)

mkdir -p "$STUB"

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; }

if port_open; then
    echo "with-server.sh: something already listens on 127.0.0.1:$PORT; stop it first" \
         "(refusing to run against an unknown server)" >&2
    exit 1
fi

# Certificate and key, made only when missing; a new certificate means a new trust store.
if [ ! -s "$STUB/cert.pem" ] || [ ! -s "$STUB/key.pem" ]; then
    san="DNS:localhost,IP:127.0.0.1"
    for h in "${HOSTS[@]}"; do san="DNS:$h,$san"; done
    rm -f "$STUB/truststore.p12"
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=api.example \
        -addext "subjectAltName=$san" \
        -keyout "$STUB/key.pem" -out "$STUB/cert.pem" 2>"$STUB/openssl.log" \
        || { cat "$STUB/openssl.log" >&2; exit 1; }
fi
if [ ! -s "$STUB/truststore.p12" ]; then
    keytool -importcert -noprompt -storetype PKCS12 -alias schoolbus-stub \
        -file "$STUB/cert.pem" -keystore "$STUB/truststore.p12" -storepass changeit >"$STUB/keytool.log" 2>&1 \
        || { cat "$STUB/keytool.log" >&2; exit 1; }
fi

# Hosts file for -Djdk.net.hosts.file. With it the JVM resolves names from this file only, so
# localhost and this machine's own name are listed too.
{
    for h in "${HOSTS[@]}"; do echo "127.0.0.1 $h"; done
    echo "127.0.0.1 localhost"
    self="$(hostname 2>/dev/null || cat /proc/sys/kernel/hostname 2>/dev/null || true)"
    if [ -n "$self" ] && [ "$self" != localhost ]; then echo "127.0.0.1 $self"; fi
} >"$STUB/hosts"

PY=python3
if [ -x /usr/bin/python3 ]; then PY=/usr/bin/python3; fi

SERVER_PID=""
stop_server() {
    if [ -n "$SERVER_PID" ]; then
        kill "$SERVER_PID" 2>/dev/null || true
        wait "$SERVER_PID" 2>/dev/null || true
        SERVER_PID=""
        rm -f "$STUB/server.pid"
    fi
}
trap stop_server EXIT
trap 'exit 130' INT
trap 'exit 143' TERM

"$PY" "$HERE/server.py" --port "$PORT" --cert "$STUB/cert.pem" --key "$STUB/key.pem" \
    --seed "$HERE/seed.json" >"$STUB/server.log" 2>&1 &
SERVER_PID=$!
echo "$SERVER_PID" >"$STUB/server.pid"

# Wait (at most ~10 s) for the port to accept connections.
for _ in $(seq 1 100); do
    if port_open; then break; fi
    if ! kill -0 "$SERVER_PID" 2>/dev/null; then break; fi
    sleep 0.1
done
if ! kill -0 "$SERVER_PID" 2>/dev/null || ! port_open; then
    echo "with-server.sh: the stub server did not start on port $PORT; end of $STUB/server.log:" >&2
    tail -n 20 "$STUB/server.log" >&2 || true
    exit 1
fi

set +e
"$@"
rc=$?
set -e
stop_server
exit "$rc"
