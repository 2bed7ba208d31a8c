#!/usr/bin/env bash
# Run by the Maven build: unpacks each aar in target/aar, puts its classes.jar on the class path
# (target/classes), and links the resources of Capacitor and the aars with Debian's aapt2 into the
# R classes and target/app.apk, which also holds the merged assets for Robolectric.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
out=$PWD/target
rm -rf "$out/flat" "$out/assets"
mkdir -p "$out/flat" "$out/assets" "$out/classes"
for aar in "$out"/aar/*.aar; do
    mkdir -p "${aar%.aar}"
    (cd "${aar%.aar}" && jar xf "$aar" && cd "$out/classes" && jar xf "${aar%.aar}/classes.jar")
done
for res in $cap/res "$out"/aar/*/res; do
    if [ -n "$(ls -A "$res" 2>/dev/null)" ]; then
        aapt2 compile --dir "$res" -o "$out/flat/$(basename "$(dirname "$res")").zip"
    fi
done
cp -r $cap/assets/. src/main/assets/. "$out/assets"
packages=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out"/aar/*/AndroidManifest.xml | paste -sd:)
aapt2 link -o "$out/app.apk" -I /usr/share/android-framework-res/framework-res.apk \
    --manifest src/main/AndroidManifest.xml --auto-add-overlay -A "$out/assets" \
    --java "$out/generated-sources/r" --custom-package com.getcapacitor.android \
    --extra-packages "$packages" $(printf -- '-R %s ' "$out"/flat/*.zip)
