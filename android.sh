#!/bin/bash
# Android build step that Gradle would do, called by pom.xml in generate-sources:
# unpacks the AARs in target/aar, puts their classes into target/classes, packages the app's and
# the libraries' resources with Debian's aapt (resource APK and the libraries' R classes), and
# writes the config through which Robolectric finds the manifest and the resource APK.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/generated-sources/r" "$T/android"
mkdir -p "$T/aar-x" "$T/classes" "$T/generated-sources/r" "$T/android/com/android/tools"

res_args=()
paket=()
for aar in "$T"/aar/*.aar; do
    d="$T/aar-x/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$T/classes"; fi
    done
    paket+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    if [ -d "$d/res" ]; then
        # framework-res.apk is API 29: drop the one newer attribute that aapt cannot resolve.
        grep -rl 'android:lStar' "$d/res" | xargs -r sed -i '/android:lStar/d' || true
        # Old aapt reads ids only in the <item type="id"> form.
        grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/' || true
        res_args+=(-S "$d/res")
    fi
done

extra=$(printf '%s\n' "${paket[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    -S src/main/res "${res_args[@]}" \
    --extra-packages "$extra" \
    -J "$T/generated-sources/r" -F "$T/android/resources.apk"
# The app's own R is kept in src/main/java.
rm -f "$T/generated-sources/r/com/welnonex/mobile/pelanggan/R.java"

cat > "$T/android/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/android/resources.apk
android_custom_package=com.welnonex.mobile.pelanggan
EOF
