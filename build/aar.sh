#!/usr/bin/env bash
# Maven puts no AAR on a class path. This unzips the AARs that the dependency plugin copied
# (target/aar/main, target/aar/test) into the classes and test classes, then runs Debian's aapt
# for R (the app's and each AAR's package) and the resource package that Robolectric reads.
set -euo pipefail
target=$1 framework=$2
gen=$target/generated-sources/r
rm -rf "$target/aar/x" "$gen"
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools"
res=() pkgs=()
for scope in main test; do
  out=$target/classes; [ "$scope" = test ] && out=$target/test-classes
  for aar in "$target/aar/$scope"/*.aar; do
    name=$(basename "$aar" .aar)
    [ "$scope" = test ] && [ -f "$target/aar/main/$name.aar" ] && continue
    dir=$target/aar/x/$name
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    [ "$scope" = main ] && [ -d "$dir/res" ] || continue
    # aapt 1 rejects <id name="x"/>, which lifecycle-runtime's values use.
    find "$dir/res" -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"[ ]*/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$dir/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  done
done
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -A src/main/assets -I "$framework" -F "$target/prefisso.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/prefisso.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=gartarix.olmelli.prefisso
PROPS
