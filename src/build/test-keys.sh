#!/usr/bin/env bash
# Makes the platform stand-in's TLS key (for lumen.example and platform.example) and a trust store
# holding its certificate, for the test JVM. Run by Maven from the project folder.
set -euo pipefail
out=target/platform
[ -f "$out/trust.p12" ] && exit 0
mkdir -p "$out"
keytool -genkeypair -alias platform -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=lumen.example -ext SAN=dns:lumen.example,dns:platform.example \
  -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias platform -keystore "$out/server.p12" -storepass changeit -rfc -file "$out/server.pem"
keytool -importcert -noprompt -alias platform -file "$out/server.pem" \
  -keystore "$out/trust.p12" -storetype PKCS12 -storepass changeit
