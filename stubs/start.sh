#!/usr/bin/env bash
# Makes the stand-in's key store and the library's trust store under target/stubs (once),
# then starts the Adobe and configuration stand-in on 127.0.0.1:443 (run it as root).
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/stubs
mkdir -p "$out"
if [ ! -f "$out/truststore.p12" ]; then
  keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 365 -dname "CN=analytics stand-in" \
    -ext "SAN=dns:analytics-namespace.112.2o7.net,dns:analytics-namespace.d3.sc.omtrdc.net,dns:repo.example,dns:packs.example" \
    -storetype PKCS12 -keystore "$out/server.p12" -storepass changeit
  keytool -exportcert -alias stand-in -keystore "$out/server.p12" -storepass changeit -file "$out/server.cer"
  keytool -importcert -noprompt -alias stand-in -file "$out/server.cer" -storetype PKCS12 \
    -keystore "$out/truststore.p12" -storepass changeit
fi
exec java stubs/AnalyticsServers.java "$out/server.p12" changeit stubs/config "$out/received.log"
