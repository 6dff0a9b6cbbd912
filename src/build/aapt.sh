#!/usr/bin/env bash
# Build step run by the pom (generate-sources): unpacks each AAR that Maven copied to
# target/aar, puts its classes into target/classes, and has Debian's aapt make every R class and
# the resource apk (target/resources.ap_) that Robolectric reads through test_config.properties.
# Usage: aapt.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1
framework=$2
app_packages="cn.zenmerel.s010:cn.zenmerel.s060:cn.zenmerel.s062:cn.zenmerel.s063:cn.zenmerel.s082:cn.zenmerel.s086:cn.zenmerel.s087:cn.zenmerel.s088:cn.zenmerel.s088dot3:cn.zenmerel.s090:cn.zenmerel.blelib:cn.zenmerel.otaupdate:com.pritetor.ui"

aars=$target/aars
rm -rf "$aars" "$target/generated-sources/r"
mkdir -p "$aars" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res_args=(-S src/main/res)
extra=$app_packages
for aar in "$target"/aar/*.aar; do
    dir=$aars/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then (cd "$target/classes" && jar xf "$jar"); fi
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt 1 takes no aapt2 shorthand <id name="..."/>.
        find "$dir/res" -name '*.xml' -path '*values*' -exec \
            sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -n "$package" ]; then extra=$extra:$package; fi
done

aapt package -f -m --auto-add-overlay -I "$framework" -M src/main/AndroidManifest.xml \
    "${res_args[@]}" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --custom-package cn.zenmerel.bleota --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(cd "$target" && pwd)/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=cn.zenmerel.bleota
PROPS
