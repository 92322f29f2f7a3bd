#!/usr/bin/env bash
# Unpacks the AAR dependencies and compiles the app's resources with theirs through Debian's aapt:
# writes R for the app and each library package, the binary resources Robolectric loads, and the
# test config that tells Robolectric where they are. Run by Maven (generate-sources); $1 is target/.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$target/aar" "$target/classes/com/android/tools" "$target/generated-sources/r" "$target/test-aar"
resargs=()
pkgs=()
for aar in "$target"/aar-files/*.aar; do
  name="$(basename "$aar" .aar)"
  dir="$target/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resargs+=(-S "$dir/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
for aar in "$target"/test-aar-files/*.aar; do
  [ -f "$aar" ] || continue
  unzip -qo "$aar" classes.jar -d "$target/test-aar/tmp" && mv "$target/test-aar/tmp/classes.jar" "$target/test-aar/$(basename "$aar" .aar | sed 's/-[0-9.]*$//').jar"
done
extra="$(printf '%s\n' "${pkgs[@]}" | grep -v '^$' | sort -u | paste -sd:)"
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${resargs[@]}" -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
echo "android_resource_apk=$target/resources.ap_" > "$target/classes/com/android/tools/test_config.properties"
