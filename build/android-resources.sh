#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes onto the class path, resources to aapt) and runs Debian's
# aapt once over src/main/res plus every AAR's res: R for the app and each AAR package, and the
# resource package that Robolectric loads through com/android/tools/test_config.properties.
# A one-value overlay ahead of src/main/res sets company_name, keeping its id.
# Usage: android-resources.sh <target dir> <framework-res.apk> <company name>
set -euo pipefail
target=$1
framework=$2
company=$3
root=$(cd "$(dirname "$0")/.." && pwd)

unpack() { # <aar folder> <classes output>
    for aar in "$target/aar/$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$target/aar/unpacked/$(basename "$aar" .aar)"
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            unzip -q -o "$aar" -d "$dir"
        fi
        if [ -f "$dir/classes.jar" ]; then
            mkdir -p "$2"
            unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$2"
        fi
        if [ "$1" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
}

res_args=()
packages=()
unpack main "$target/classes"
unpack test "$target/test-classes"

mkdir -p "$target/generated-sources/r" "$target/company/res/values"
cat > "$target/company/res/values/company.xml" <<XML
<?xml version="1.0" encoding="utf-8"?>
<resources><string name="company_name">$company</string></resources>
XML
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" \
    -S "$target/company/res" -S "$root/src/main/res" "${res_args[@]}" \
    -A "$root/src/main/assets" \
    -I "$framework" \
    --custom-package com.ixbevo.remoteeye \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.ixbevo.remoteeye
PROPS
