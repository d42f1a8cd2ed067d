#!/usr/bin/env bash
# The Android part of the Maven build, run in generate-sources (see pom.xml):
#  1. unpacks each AAR that copy-dependencies put in target/aars/{main,test}: its classes.jar and
#     libs/*.jar into target/classes (test-only AARs into target/test-classes), its res/ and the
#     package named in its manifest kept for aapt;
#  2. runs Debian's aapt once over the app's res (src/main/res), the shared library's
#     (src/main/res-common) and every AAR's res, making R for the app
#     and each library package, and the resource APK that Robolectric reads.
set -euo pipefail

base=$(cd "$(dirname "$0")/.." && pwd)
target="$base/target"

# 1. AARs
unpacked="$target/aar-unpacked"
rm -rf "$unpacked"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes"
res_dirs=()
packages=()
unpack() { # $1: folder of AARs, $2: where their classes go
  local aar name dir
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir="$unpacked/$name"
    [ -d "$dir" ] && continue
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2"
    for jar in "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt 10 (API 29) can't read some newer constructs: rewrite them.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's|<attr name="android:lStar"[^/]*/>|<attr name="android_lStar" format="float"/>|g' \
        -e 's|<id name="([^"]*)"[[:space:]]*/>|<item type="id" name="\1"/>|g' \
        -e 's|(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"|\1|g' \
        -e 's|<attr format="[^"]*"[[:space:]]+name="android:|<attr name="android:|g' {} +
      res_dirs+=("$dir/res")
    fi
    if [ -f "$dir/AndroidManifest.xml" ]; then
      packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
}
unpack "$target/aars/main" "$target/classes"
# Test-scope copies include the main AARs again; those are skipped above as already unpacked.
unpack "$target/aars/test" "$target/test-classes"

# 2. aapt
mkdir -p "$target/generated-sources/aapt" "$target/android"
args=(package -f -m --auto-add-overlay --no-version-vectors
  -M "$base/src/main/AndroidManifest.xml"
  -I /usr/share/android-framework-res/framework-res.apk
  -J "$target/generated-sources/aapt"
  -F "$target/android/resources.ap_")
# The app's resources win over the shared library's, which win over the other libraries'.
for dir in "$base/src/main/res" "$base/src/main/res-common"; do
  [ -d "$dir" ] && args+=(-S "$dir")
done
for dir in "${res_dirs[@]}"; do args+=(-S "$dir"); done
[ -d "$base/src/main/assets" ] && args+=(-A "$base/src/main/assets")
extra=$(printf '%s\n' com.galritro.apac.common "${packages[@]}" | grep -v '^$' | sort -u | paste -sd:)
args+=(--extra-packages "$extra")
aapt "${args[@]}"

# copy-dependencies fills these afresh on each build, so an AAR dropped from the POM leaves nothing behind.
rm -rf "$target/aars"
