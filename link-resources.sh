#!/usr/bin/env bash
# Opens the AARs that Maven copied to target/aar: their classes go to target/classes, and Debian's
# aapt links their resources with Capacitor's, and Capacitor's assets, into target/app.apk, writing
# an R class for each library package under target/generated-sources/r.
set -eu
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S "$cap/res")
pkgs=
mkdir -p target/classes target/generated-sources/r
for aar in target/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d target/classes
    if [ -d "$dir/res" ]; then
        # Debian's aapt takes an id only as <item type="id" .../>.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$dir/res")
        pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$cap/assets" \
    -J target/generated-sources/r -F target/app.apk \
    --custom-package com.getcapacitor.android --extra-packages "${pkgs#:}"
