#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR dependencies' classes onto the
# compile and test class paths and builds the resource package that Robolectric loads, together
# with the car library's R class. The app's own R.java is hand-written and kept.
set -euo pipefail
target=$1
framework=$2
mkdir -p "$target/classes" "$target/test-classes" "$target/aar"
for scope in main test; do
    out="$target/classes"
    [ "$scope" = test ] && out="$target/test-classes"
    for aar in "$target/aars/$scope"/*.aar; do
        [ -f "$aar" ] || continue
        name=$(basename "$aar" .aar)
        [ "$scope" = test ] && [ -f "$target/aars/main/$name.aar" ] && continue
        dir="$target/aar/$name"
        [ -d "$dir" ] || { mkdir -p "$dir"; (cd "$dir" && jar xf "$aar"); }
        [ -f "$out/.aar-$name" ] && continue
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && (cd "$out" && jar xf "$jar")
        done
        touch "$out/.aar-$name"
    done
done
generated="$target/generated-sources/aapt"
rm -rf "$generated" && mkdir -p "$generated"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
    -S "$target/aar/app-1.7.0/res" -S "$target/aar/startup-runtime-1.1.1/res" -S "$target/aar/work-runtime-2.9.1/res" \
    --extra-packages androidx.car.app:androidx.startup:androidx.work \
    -I "$framework" -J "$generated" -F "$target/resources.ap_"
rm -f "$generated/com/belnovia/driver/R.java"
