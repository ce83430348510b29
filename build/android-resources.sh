#!/usr/bin/env bash
# Unpacks the AndroidX AARs that Maven copied to target/aar (javac and Robolectric cannot read an
# .aar), then has aapt compile the app's resources with the libraries' ones: R.java for the app and
# each library, and the resource APK that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# the libraries whose resources the app and its libraries' code use (aapt v1 rejects some others)
RES_LIBS=" core appcompat appcompat-resources recyclerview "
mkdir -p "$T/classes" "$T/test-classes" "$T/aar/libs" "$T/generated-sources/r"

unpack() { # aar, folder its classes go to
    local name dir
    name=$(basename "$1" .aar)
    dir="$T/aar/libs/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$OLDPWD/$1" classes.jar res AndroidManifest.xml 2>/dev/null || true)
    fi
    if [ -f "$dir/classes.jar" ]; then
        (cd "$2" && jar xf "$OLDPWD/$dir/classes.jar")
    fi
}

res_args=()
packages=()
for aar in "$T"/aar/main/*.aar; do
    unpack "$aar" "$T/classes"
    dir="$T/aar/libs/$(basename "$aar" .aar)"
    if [[ "$RES_LIBS" == *" $(basename "$aar" | sed 's/-[0-9.]*\.aar$//') "* ]]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
for aar in "$T"/aar/test/*.aar; do
    [ -f "$T/aar/main/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$FRAMEWORK" --extra-packages "$extra" \
    -J "$T/generated-sources/r" -F "$T/intenttask.apk"
