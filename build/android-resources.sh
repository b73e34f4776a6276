#!/usr/bin/env bash
# Runs from pom.xml before compiling. Maven puts no AAR on a class path, so this unpacks the
# support-library AARs: their classes go into target/classes (test-scope AARs into test-classes),
# and Debian's aapt compiles the app's resources and assets with theirs into R (for the app and
# for each AAR package whose code reads its R) and the resource APK that Robolectric reads.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
res=()
packages=()
for scope in main test; do
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/test-classes
    mkdir -p "$classes"
    for aar in "$target/aar/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        # test-scope AARs that main already has are on the test class path through classes
        [ "$scope" = test ] && [ -e "$target/aar/main/${aar##*/}" ] && continue
        dir=${aar%.aar}
        rm -rf "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
        done
        [ "$scope" = main ] || continue
        [ -d "$dir/res" ] && res+=(-S "$dir/res")
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "${res[@]}" \
    -A "$base/src/main/assets" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
