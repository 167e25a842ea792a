#!/usr/bin/env bash
# Links the app's resources with Capacitor's and every AAR's through Debian's aapt (v1), and puts
# the AARs' classes where both compilers and the tests find them (target/classes).
# Writes: target/resources.ap_, target/generated-sources/r (the libraries' R classes),
# target/merged-assets, target/generated-test-resources/com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/resources.ap_" "$T/aar-x" "$T/generated-sources/r" "$T/merged-assets" "$T/lstar"
mkdir -p "$T/aar-x" "$T/generated-sources/r" "$T/merged-assets" "$T/classes" "$T/lstar/res/values" \
    "$T/generated-test-resources/com/android/tools"

res=(-S src/main/res -S "$CAP/res")
packages=()
for aar in "$T"/aar/*.aar; do
    dir="$T/aar-x/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    (cd "$dir" && "$JAVA_HOME/bin/jar" xf "$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$T/classes" && "$JAVA_HOME/bin/jar" xf "$jar")
    done
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 reads aapt2's shorthand <id name="x"/> as an error: write it out in full.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's|<id name="([^"]*)"\s*/>|<item name="\1" type="id"/>|g' {} +
        res+=(-S "$dir/res")
    fi
done

# Debian's framework-res is API 29; androidx.core names android:lStar (API 31) by its real id.
cat > "$T/lstar/AndroidManifest.xml" <<'XML'
<manifest package="android"/>
XML
cat > "$T/lstar/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x0101063b"/>
</resources>
XML
aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -I "$FRAMEWORK" -F "$T/lstar/lstar.apk"

cp -r src/main/assets/. "$T/merged-assets/"
cp "$CAP/assets/native-bridge.js" "$T/merged-assets/"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res[@]}" \
    -I "$FRAMEWORK" -I "$T/lstar/lstar.apk" -A "$T/merged-assets" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_" \
    --custom-package com.getcapacitor.android --extra-packages "$extra" 2>&1 \
    | grep -v 'is beyond type entryCount' || true
[ -f "$T/resources.ap_" ]

cat > "$T/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/merged-assets
android_custom_package=cn.dordalor.music
PROPS
