#!/usr/bin/env bash
# Android resource step for a Maven-only (no Gradle, no SDK) build; run by exec-maven-plugin at
# generate-sources with the project dir as working directory.  Needs Debian: aapt android-framework-res unzip.
#  1. unpacks the AARs that maven-dependency-plugin copied to <build>/aar/{main,test}/
#  2. unzips each AAR's classes.jar (+ libs/*.jar): main -> <build>/classes, test -> <build>/test-classes
#  3. aapt (v1): R.java for the app package and for every AAR package that has resources (one shared
#     id space, app res/ first = wins), plus <build>/resources.ap_ (binary resources + assets/)
#  4. writes com/android/tools/test_config.properties, read by Robolectric (binary resources mode)
set -euo pipefail
BUILD=${1:?usage: android-res.sh <build-dir>}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
for t in aapt unzip; do
  command -v "$t" >/dev/null || { echo "android-res.sh: '$t' not found; apt-get install aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$FRAMEWORK" ] || { echo "android-res.sh: $FRAMEWORK not found; apt-get install android-framework-res" >&2; exit 1; }

manifest_package() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }

APP_PKG=$(manifest_package src/main/AndroidManifest.xml)
X=$BUILD/aar/unpacked
GEN=$BUILD/generated-sources/r
rm -rf "$X" "$GEN"
mkdir -p "$X" "$GEN" "$BUILD/classes" "$BUILD/test-classes/com/android/tools"

res_args=()
pkgs=()
for scope in main test; do
  out=$BUILD/classes
  [ "$scope" = test ] && out=$BUILD/test-classes
  for aar in "$BUILD/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d=$X/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    unzip -q -o "$d/classes.jar" -d "$out"
    for j in "$d"/libs/*.jar; do
      if [ -e "$j" ]; then unzip -q -o "$j" -d "$out"; fi
    done
    [ "$scope" = main ] || continue
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      res_args+=(-S "$d/res")
    fi
    # non-empty R.txt: the AAR's code was compiled against <its manifest package>.R
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(manifest_package "$d/AndroidManifest.xml")")
    fi
  done
done
# consumed: the next build copies the AARs of the then-current dependency set again
rm -rf "$BUILD/aar/main" "$BUILD/aar/test"

extra=()
if [ ${#pkgs[@]} -gt 0 ]; then
  extra=(--extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)")
fi
assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi

aapt package -f -m --auto-add-overlay --no-crunch \
  -M src/main/AndroidManifest.xml \
  -I "$FRAMEWORK" \
  -S src/main/res "${res_args[@]}" \
  "${assets[@]}" \
  -J "$GEN" "${extra[@]}" \
  -F "$BUILD/resources.ap_"

cat > "$BUILD/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(cd "$BUILD" && pwd)/resources.ap_
android_custom_package=$APP_PKG
PROPS
