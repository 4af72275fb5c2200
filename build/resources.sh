#!/bin/bash
# Runs in Maven's generate-sources phase, after the AARs are copied into target/aar and
# target/aar-test. Unpacks each AAR, puts its classes.jar on the class path (its classes go into
# the output folders), links the app's res/ with every AAR's res/ in one aapt run, which writes R
# for the app and each library package and the resource apk, and names that apk and the manifest
# for Robolectric in com/android/tools/test_config.properties.
set -e
cd "$(dirname "$0")/.."
target=$PWD/target
res=(-S src/main/res)
packages=()
for file in "$target"/aar/*.aar "$target"/aar-test/*.aar; do
    rm -rf "${file%.aar}" && unzip -qo "$file" -d "${file%.aar}"
done
for aar in "$target"/aar/*/; do
    [ -f "$aar/classes.jar" ] && unzip -qqo "$aar/classes.jar" -d "$target/classes"
    if [ -s "$aar/R.txt" ]; then
        [ -d "$aar/res" ] && res+=(-S "$aar/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
    fi
done
for aar in "$target"/aar-test/*/; do
    [ -f "$aar/classes.jar" ] && unzip -qqo "$aar/classes.jar" -d "$target/test-classes"
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.norvano.download.pro
PROPS
