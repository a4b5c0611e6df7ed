#!/usr/bin/env bash
# Maven has no Android plugin here: this puts the AARs' classes on the class paths, builds the
# resource apk and the libraries' R classes with Debian's aapt, and makes the test TLS material.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
# Dagger skips factories of app classes it finds already compiled, so those go before kapt.
rm -rf $T/classes/id/biz/manjifood

if [ "$(ls $T/aar/all)" != "$(cat $T/aar/stamp 2>/dev/null)" ]; then
  rm -rf $T/aar/x
  for aar in $T/aar/all/*.aar; do
    name=$(basename "$aar" .aar); dir=$T/aar/x/$name
    mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    out=$T/test-classes; [ -f $T/aar/main/$name.aar ] && out=$T/classes
    mkdir -p $out
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -q -o "$jar" -x META-INF/MANIFEST.MF -d $out 2>/dev/null || [ $? = 11 ]
    done
    # aapt v1 knows neither the <id name=""/> form nor android:lStar.
    [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/g; s/ android:lStar="[^"]*"//g; s/<attr [^>]*"android:lStar"[^>]*\/>//g' {} +
  done
  ls $T/aar/all > $T/aar/stamp
  rm -f $T/resources.apk
fi

if [ ! -f $T/resources.apk ] || [ -n "$(find src/main/res src/main/AndroidManifest.xml -newer $T/resources.apk)" ]; then
  res=(); packages=()
  for aar in $T/aar/main/*.aar; do
    dir=$T/aar/x/$(basename "$aar" .aar)
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  done
  rm -rf $T/r; mkdir -p $T/r
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I $FW \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $T/r -F $T/resources.apk
  # The committed R.java stays the app's R (res/values/public.xml keeps its ids).
  rm $T/r/id/biz/manjifood/gateway/R.java
  javac -nowarn -d $T/classes $(find $T/r -name R.java)
fi

# The update stand-in serves a real APK built from a minimal manifest (before the TLS block, which changes directory).
if [ ! -f $T/tls/update.apk ] || [ -n "$(find tools/update -newer $T/tls/update.apk)" ]; then
  mkdir -p $T/tls
  aapt package -f -M tools/update/AndroidManifest.xml -I $FW -F $T/tls/update.apk
fi

if [ ! -f $T/tls/trust.p12 ]; then
  mkdir -p $T/tls; cd $T/tls
  k() { keytool -storetype PKCS12 -storepass changeit "$@"; }
  k -genkeypair -keystore ca.p12 -alias ca -dname CN=Gateway-Test-CA -keyalg RSA -validity 3650 -ext bc:c
  k -exportcert -keystore ca.p12 -alias ca -rfc -file ca.pem
  k -importcert -noprompt -keystore trust.p12 -alias ca -file ca.pem
  k -importcert -noprompt -keystore server.p12 -alias ca -file ca.pem
  k -genkeypair -keystore server.p12 -alias server -dname CN=localhost -keyalg RSA -validity 3650
  k -certreq -keystore server.p12 -alias server |
    k -gencert -keystore ca.p12 -alias ca -rfc -validity 3650 -ext san=dns:localhost,dns:api.service.example,ip:127.0.0.1 > server.pem
  k -importcert -noprompt -keystore server.p12 -alias server -file server.pem
fi
