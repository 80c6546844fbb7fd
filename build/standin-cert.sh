#!/bin/bash
# Build step run by Maven (generate-sources): makes the stand-in server's self-signed TLS
# certificate, with a SAN for every host in stubs/standin/hosts, unless it already exists.
#   TARGET/standin/keystore.p12    key + certificate, for the server
#   TARGET/standin/truststore.p12  the certificate alone (-Djavax.net.ssl.trustStore)
#   TARGET/standin/standin.pem     the certificate for curl --cacert
# Password of both stores: standin. Usage: standin-cert.sh TARGET_DIR HOSTS_FILE
set -euo pipefail
target=$1/standin
hosts=$2
if [ -f "$target/keystore.p12" ] && [ -f "$target/truststore.p12" ] && [ -f "$target/standin.pem" ]; then
  exit 0
fi
mkdir -p "$target"
tmp=$(mktemp -d "$target/tmp.XXXXXX")
trap 'rm -rf "$tmp"' EXIT
san=$(awk '!/^#/ && NF >= 2 { for (i = 2; i <= NF; i++) printf "dns:%s,", $i }' "$hosts")ip:127.0.0.1
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=NormeLia stand-in server" -ext "SAN=$san" -ext "BC=ca:true" \
  -storetype PKCS12 -keystore "$tmp/keystore.p12" -storepass standin -keypass standin 2>/dev/null
keytool -exportcert -rfc -alias standin -keystore "$tmp/keystore.p12" -storepass standin \
  -file "$tmp/standin.pem" 2>/dev/null
keytool -importcert -noprompt -alias standin -file "$tmp/standin.pem" \
  -storetype PKCS12 -keystore "$tmp/truststore.p12" -storepass standin 2>/dev/null
# Moved into place one by one, the keystore last, so a concurrent build sees all three or redoes them.
mv "$tmp/standin.pem" "$tmp/truststore.p12" "$target/"
mv "$tmp/keystore.p12" "$target/"
