#!/usr/bin/env bash
# Build step (process-test-resources): the stand-ins' certificate for every host in stubs/hosts,
# and the config through which Robolectric finds the app's manifest and resources.
set -euo pipefail
T=target; P12=$T/stubs.p12
if [ ! -f $P12 ] || [ stubs/hosts -nt $P12 ]; then
  rm -f $P12
  san=$(awk '!/^#/ && NF>1 {for (i=2;i<=NF;i++) printf "dns:%s,", $i}' stubs/hosts)
  keytool -genkeypair -alias stub -keyalg EC -groupname secp256r1 -dname CN=stubs -validity 3650 \
    -ext "SAN=${san}ip:127.0.0.1" -storetype PKCS12 -keystore $P12 -storepass stubpass -keypass stubpass >/dev/null 2>&1
fi
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/$T/resources.ap_
android_custom_package=com.torrivio.player
P
