#!/usr/bin/env bash
# Unpacks each AAR of $1 into target/aars/NAME and its classes (classes.jar, libs/*.jar) into $2.
set -e
aars="$1"; classes="$2"; target="$(dirname "$aars")/aars"
mkdir -p "$classes" "$target"
for aar in "$aars"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$target/$(basename "$aar" .aar)"
    rm -rf "$dir"; mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && (cd "$classes" && jar xf "$jar")
    done
    rm -rf "$classes/META-INF"
done
