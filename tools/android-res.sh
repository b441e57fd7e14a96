#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied,
# runs Debian's aapt over the app's and the libraries' resources, and makes the TLS key pair and
# hosts file that point the API host at this machine for tests and the start.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1: folder of AARs, $2: classes output
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      unzip -qo "$aar" -d "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
  done
}

if [ ! -f $T/.aars-unpacked ]; then
  unpack $T/aars/main $T/classes
  unpack $T/aars/test $T/test-classes
  touch $T/.aars-unpacked
fi

# Library resources for aapt: skip folders for API 30 and up, which the API 29 framework lacks,
# and rewrite what Debian's aapt cannot read.
if [ ! -f $T/resources.ap_ ] || [ -n "$(find src/main/res src/main/AndroidManifest.xml -newer $T/resources.ap_ | head -1)" ]; then
  rm -rf $T/aar-res && mkdir -p $T/aar-res $T/generated-sources/r
  args=() pkgs=()
  for aar in $T/aars/main/*.aar; do
    name=$(basename "$aar" .aar); dir=$T/aar/$name
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    [ -d "$dir/res" ] || continue
    out=$T/aar-res/$name
    mkdir -p "$out"
    for d in "$dir"/res/*; do
      q=$(basename "$d")
      if [[ $q =~ -v([0-9]+) ]] && [ "${BASH_REMATCH[1]}" -ge 30 ]; then continue; fi
      cp -r "$d" "$out/"
    done
    find "$out" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d' {} +
    args+=(-S "$out")
  done
  extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^ink\.kuke\.chat$' | sort -u | paste -sd: -)
  # The API 29 framework knows no remoteMessaging service type: aapt reads a copy without it.
  mkdir -p $T/aapt-manifest
  sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $T/aapt-manifest/AndroidManifest.xml
  aapt package -f --auto-add-overlay -M $T/aapt-manifest/AndroidManifest.xml -S src/main/res "${args[@]}" \
    -I $FW -F $T/resources.ap_ -m -J $T/generated-sources/r --extra-packages "$extra" --non-constant-id
  # The app's own R.java is first-commit code and stays; aapt's copy would be a second one.
  rm -f $T/generated-sources/r/ink/kuke/chat/R.java
fi

# The API host name points at 127.0.0.1, and the JVM trusts a key pair made here for it.
if [ ! -f $T/tls/trust.p12 ]; then
  mkdir -p $T/tls
  keytool -genkeypair -alias api -keyalg RSA -keysize 2048 -validity 3650 -dname CN=chat-api.service.example \
    -ext SAN=dns:chat-api.service.example,dns:localhost,ip:127.0.0.1 -keystore $T/tls/server.p12 \
    -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
  keytool -exportcert -alias api -keystore $T/tls/server.p12 -storepass changeit -file $T/tls/api.cer >/dev/null 2>&1
  keytool -importcert -noprompt -alias api -file $T/tls/api.cer -keystore $T/tls/trust.p12 \
    -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
# A checkout may name another loopback address in .stub-ip, so that test runs of several checkouts
# on one machine each have their own port 443.
ip=127.0.0.1
[ -f .stub-ip ] && ip=$(tr -d ' \n' < .stub-ip)
printf '%s chat-api.service.example\n127.0.0.1 localhost\n' "$ip" > $T/hosts
