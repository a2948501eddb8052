#!/usr/bin/env bash
# Makes R (for the app and each library package) and the resource APK with Debian's aapt, and
# tells Robolectric where they are (com/android/tools/test_config.properties on the test class path).
set -euo pipefail
root=$1; target=$2; libs=$3
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" $(cat "$libs/aapt-args.txt") \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=jp.raltetro.dokonokoapp
PROPS
# aapt writes Manifest.java for the permission the manifest declares; the tree's own Manifest.java holds it.
rm -f "$target/generated-sources/r/jp/raltetro/dokonokoapp/Manifest.java"
