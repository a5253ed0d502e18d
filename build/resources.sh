#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (their classes go to target/classes), then runs aapt over
# the app's res/ and each AAR's res/, making the R classes and the resource APK that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
rm -rf $out/aar-x && mkdir -p $out/aar-x $out/classes $out/generated-sources/r
res_args=()
packages=com.example.kostas.iqtaxi
for aar in $out/aar/*/*.aar; do
  x=$out/aar-x/$(basename "$aar" .aar)
  mkdir -p "$x" && unzip -q -o "$aar" -d "$x"
  [ -f "$x/classes.jar" ] && unzip -q -o "$x/classes.jar" -d $out/classes -x 'META-INF/*'
  if [ -s "$x/R.txt" ]; then
    [ -d "$x/res" ] && res_args+=(-S "$x/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
    packages="$packages:$pkg"
  fi
done
aapt package -f -m --auto-add-overlay -J $out/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" --extra-packages "$packages" \
  -I /usr/share/android-framework-res/framework-res.apk -F $out/resources.ap_
