#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into <build>/aar (their classes into <build>/classes), links the app's
# resources with theirs through Debian's aapt (R sources and <build>/resources.ap_), and points Robolectric
# at the result (<build>/test-classes/com/android/tools/test_config.properties). <build> is the first
# argument, target by default.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
target=${1:-$root/target}
mkdir -p "$target/classes" "$target/aar/x" "$target/aar/test-classes" "$target/generated-sources/r" \
         "$target/test-classes/com/android/tools"

res_args=()
packages=()
while IFS= read -r aar; do
    dir=$target/aar/x/${aar#$target/aar/main/}
    dir=${dir%.aar}
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then
            unzip -q -o "$dir/classes.jar" -d "$target/classes"
        fi
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done < <(find "$target/aar/main" -name '*.aar' | sort)

monitor=$(find "$target/aar/test" -name 'monitor-*.aar' | head -1)
unzip -q -o -p "$monitor" classes.jar > "$target/aar/test-classes/monitor.jar"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=master.app.screenrecorder
PROPS
