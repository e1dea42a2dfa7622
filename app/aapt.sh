#!/usr/bin/env bash
# Builds the resource APK that Robolectric loads and the R classes of the Android libraries, with Debian's
# aapt: the app's res/ merged with every library's res/ (android-libs/target/aars) against Debian's
# framework-res.apk. The app's own R.java is given code: the generated one is dropped, and
# res/values/public.xml keeps its ids.
# Usage: aapt.sh ROOT_DIR TARGET_DIR
set -euo pipefail
root=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk
out="$target/generated-sources/r"
rm -rf "$out" "$target/lib-res"
mkdir -p "$out" "$target/lib-res"

res_args=(-S "$root/src/main/res")
packages=()
for dir in "$root"/android-libs/target/aars/*/; do
    [ -d "$dir/res" ] || continue
    name=$(basename "$dir")
    # framework-res.apk is Android 10 (API 29): attributes of later framework versions are unknown to
    # it, so the resource folders qualified for API 30 and above are left out, and the few newer
    # attributes that unqualified values name are dropped. aapt has no <id> tag: it becomes an item.
    mkdir -p "$target/lib-res/$name"
    for sub in "$dir"/res/*/; do
        qualifier=$(basename "$sub")
        if [[ "$qualifier" =~ -v([0-9]+) ]] && (( BASH_REMATCH[1] > 29 )); then
            continue
        fi
        cp -r "$sub" "$target/lib-res/$name/"
    done
    find "$target/lib-res/$name" -name '*.xml' -exec sed -i -E \
        '/<item name="android:lStar"[^>]*>[^<]*<\/item>/d; /<attr name="android:lStar" *\/>/d; s/ android:lStar="[^"]*"//g;
         s/<id name="([^"]*)" *\/>/<item name="\1" type="id"\/>/g' {} +
    res_args+=(-S "$target/lib-res/$name")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages+=("$package")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v -x -e com.melrarix.app -e androidx.recyclerview | paste -sd: -)

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$root/src/main/AndroidManifest.xml" \
    "${res_args[@]}" \
    -I "$framework" \
    --extra-packages "$extra" \
    -J "$out" \
    -F "$target/resources.ap_"
rm -f "$out/com/melrarix/app/R.java"
# core's ColorStateListItem names android:lStar, dropped above: its index points at the library's own lStar.
find "$out" -name R.java -exec sed -i -E \
    's/^( *)public static final int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' {} +

# Robolectric reads where the merged manifest and the resource APK are from this file.
config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.melrarix.app
PROPS
