#!/usr/bin/env bash
# Unpacks every AAR that Maven copied into $1/aar-files: its classes.jar and libs/*.jar go into
# $1/classes (this module's jar), its res/ and AndroidManifest.xml into $1/aars/<name> for aapt.
set -euo pipefail
target=$1
mkdir -p "$target/classes" "$target/aars"
for aar in "$target"/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aars/$name"
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then
            unzip -qq -o "$jar" -d "$target/classes"
        fi
    done
done
rm -f "$target"/classes/META-INF/MANIFEST.MF "$target"/classes/META-INF/*.SF "$target"/classes/META-INF/*.RSA
