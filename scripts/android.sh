#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs copied to $1/aar-files, puts their classes
# into $1/aar-classes (for kotlinc) and the output folder $2 (for javac and the tests), and runs Debian's aapt over the app's and the libraries' res/ to make R.java
# for every package and the resource package that Robolectric loads.
set -euo pipefail
build=$1 classes=$2 framework=$3
res=() pkgs=org.qualario.commonlibrary
for f in "$build"/aar-files/*.aar; do
    d="$build/aar/$(basename "$f" .aar)"
    if [ ! -d "$d" ]; then
        mkdir -p "$d" && unzip -q -o "$f" -d "$d"
        # aapt (v1) knows <item type="id"/>, not the newer <id/> form
        [ -d "$d/res/values" ] && sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' "$d"/res/values/*.xml
        # A navigation graph is unknown to aapt v1: such a library's own screens (Amplify's developer menu,
        # which the app never opens) are left out.
        [ -d "$d/res/navigation" ] && rm -rf "$d/res/navigation" "$d/res/layout" "$d/res/menu"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -f "$j" ]; then unzip -q -o "$j" -x 'META-INF/*' -d "$build/aar-classes" || [ $? = 11 ]; fi
        done
    fi
    if [ -d "$d/res" ]; then
        res+=(-S "$d/res")
        pkgs+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
done
for f in "$build"/aar-test-files/*.aar; do
    unzip -q -o -p "$f" classes.jar > "$build/test-aar.jar" && { unzip -q -o "$build/test-aar.jar" -x 'META-INF/*' -d "$build/test-classes" || [ $? = 11 ]; }
done
mkdir -p "$build/generated-sources/r" "$classes"
cp -r "$build/aar-classes/." "$classes"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$framework" -J "$build/generated-sources/r" -F "$build/resources.ap_" --extra-packages "$pkgs"
