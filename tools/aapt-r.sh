#!/bin/bash
# Compiles src res + every unpacked AAR's res with Debian's aapt (API 29) against framework-res.apk:
#  - R.java for the app package, com.galvivik.pro.vd4fb and every library package (from each AAR's manifest)
#  - a resource apk for Robolectric's binary resources mode, and test_config.properties pointing at it.
# usage: aapt-r.sh <basedir> <manifest> <res dir> <aar dir> <out dir> <test-classes dir>
set -euo pipefail
BASE=$1; MANIFEST=$2; RES=$3; AARS=$4; OUT=$5; TESTCLASSES=$6
AAPT=${AAPT:-aapt}
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
args=(-S "$RES")
pkgs=(com.galvivik.pro)
for d in "$AARS"/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then args+=(-S "$d/res"); fi
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
mkdir -p "$OUT/r" "$OUT/apk" "$TESTCLASSES/com/android/tools"
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors -M "$MANIFEST" -I "$FW" "${args[@]}" \
  -J "$OUT/r" --extra-packages "$extra" -F "$OUT/apk/resources.ap_" --min-sdk-version 21 --target-sdk-version 29
cat > "$TESTCLASSES/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_merged_resources=$RES
android_merged_assets=$BASE/src/main/assets
android_resource_apk=$OUT/apk/resources.ap_
android_custom_package=com.galvivik.pro
PROPS
echo "aapt: R for $(echo "$extra" | tr ':' '\n' | wc -l) extra packages; apk $OUT/apk/resources.ap_"
