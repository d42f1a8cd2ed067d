#!/usr/bin/env bash
# Makes the back-office stand-in's self-signed certificate, unless it is there already (Maven runs
# this in generate-test-resources, so no key material is kept in the project):
#   <out>/keystore.p12    its key and certificate, for every host name in stubs/backoffice/hosts
#   <out>/truststore.p12  the certificate alone, for -Djavax.net.ssl.trustStore
# Both stores have the password "backoffice". <out> is $1, by default target/backoffice.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out=${1:-$here/../../target/backoffice}
pass=backoffice

[ -f "$out/keystore.p12" ] && [ -f "$out/truststore.p12" ] && exit 0
mkdir -p "$out"
rm -f "$out/keystore.p12" "$out/truststore.p12" "$out/backoffice.crt"

# keytool's messages only when it fails
quiet() { local log; log=$("$@" 2>&1) || { echo "$log" >&2; return 1; }; }

san=$(awk '!/^#/ && NF > 1 { for (i = 2; i <= NF; i++) printf "dns:%s,", $i }' "$here/hosts")ip:127.0.0.1
quiet keytool -genkeypair -alias backoffice -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=fleethub back-office stand-in" -ext "SAN=$san" \
  -storetype PKCS12 -keystore "$out/keystore.p12" -storepass "$pass" -keypass "$pass"
quiet keytool -exportcert -rfc -alias backoffice -keystore "$out/keystore.p12" -storepass "$pass" \
  -file "$out/backoffice.crt"
quiet keytool -importcert -noprompt -alias backoffice -file "$out/backoffice.crt" \
  -storetype PKCS12 -keystore "$out/truststore.p12" -storepass "$pass"
