#!/usr/bin/env bash
# Makes R for the app and for every AAR package, and the resource apk that Robolectric reads.
# Each AAR's classes go to the class output folder, where compile and tests find them.
# Usage: aapt.sh <project dir> <build dir> <classes dir>
set -euo pipefail
base=$1; out=$2; classes=$3
aars=$out/aars; res=$out/aar-res; gen=$out/generated-sources/r; cfg=$out/test-config/com/android/tools
rm -rf "$res" "$gen"; mkdir -p "$res" "$gen" "$cfg"
args=(-S "$base/src/main/res"); pkgs=()
mkdir -p "$classes"
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar); dir=$aars/$name
  rm -rf "$dir"; unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"

  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  [ -d "$dir/res" ] || continue
  # Debian's aapt wants <item type="id"> where newer AARs write <id>
  cp -r "$dir/res" "$res/$name"
  find "$res/$name" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
  args+=(-S "$res/$name")
done
extra=$(IFS=:; echo "${pkgs[*]}")
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" "${args[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J "$gen" -F "$out/resources.apk"
cat > "$cfg/test_config.properties" <<CFG
android_resource_apk=$out/resources.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.torlemex.musicbox
CFG
