#!/usr/bin/env bash
# Makes R.java for the app and for each library whose AAR has resources, and the resource apk
# Robolectric reads (target/resources.ap_), with Debian's aapt against framework-res.apk ($1).
set -e
cd "$(dirname "$0")/.."
args=(); packages=()
for dir in target/aars/*/; do
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
    -A src/main/assets -I "$1" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J target/generated-sources/r -F target/resources.ap_
