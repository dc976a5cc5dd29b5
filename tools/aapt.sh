#!/usr/bin/env bash
# aapt.sh <basedir> <builddir> <package>: unpack target/aar/*.aar, put their classes into target/classes,
# link res with aapt (R.java for us + every AAR package, resources.ap_ with assets), write Robolectric config.
# Robolectric reads one merged manifest: the SDK's, with the game's activities from example/ merged in.
set -euo pipefail
B=$1 T=$2 PKG=$3
mkdir -p "$T/generated-sources/aapt" "$T/classes" "$T/test-classes/com/android/tools"
RES=(-S "$B/src/main/res") PKGS=()
for a in "$T"/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  if [ -d "$d/res" ]; then
    RES+=(-S "$d/res")  # aapt1 rejects two things aapt2 accepts: format= on android: attrs, <id name=../>
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
      -e 's|<id name="([^"]*)"[[:space:]]*/>|<item type="id" name="\1"/>|g' {} +
  fi
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
awk 'NR==FNR { if (/<application/) { on = 1; next } if (/<\/application>/) on = 0; if (on) game = game $0 "\n"; next }
  /<\/application>/ { printf "%s", game } { print }' "$B/example/AndroidManifest.xml" "$B/src/main/AndroidManifest.xml" \
  > "$T/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$T/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${RES[@]}" -A "$B/src/main/assets" \
  -J "$T/generated-sources/aapt" --custom-package "$PKG" --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -F "$T/resources.ap_"
printf '%s\n' "android_merged_manifest=$T/AndroidManifest.xml" \
  "android_resource_apk=$T/resources.ap_" "android_custom_package=$PKG" \
  > "$T/test-classes/com/android/tools/test_config.properties"
