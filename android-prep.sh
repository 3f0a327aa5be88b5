#!/usr/bin/env bash
# Android preparation for the Maven build (run by exec-maven-plugin in generate-sources).
#   $1 = project basedir, $2 = build dir (target), $3 = app package
# In : target/aar/main/*.aar (the app's), target/aar/test/*.aar (the tests')
# Out: their classes.jar unpacked into target/classes and target/test-classes;
#      target/generated-sources/r/**/R.java (the app's R and one per library package, same ids);
#      target/android/resources.ap_ (resources, manifest, assets) and Robolectric's test_config.properties
set -euo pipefail
BASE=$1; OUT=$2; PKG=$3
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "apt-get install aapt android-framework-res" >&2; exit 1; }

EXP=$OUT/aar/exploded
RGEN=$OUT/generated-sources/r
rm -rf "$EXP" "$OUT/android" "$RGEN"
mkdir -p "$EXP" "$OUT/android" "$RGEN" "$OUT/classes" "$OUT/test-classes/com/android/tools"

RES_ARGS=()
PKGS=()
for f in "$OUT"/aar/main/*.aar "$OUT"/aar/test/*.aar; do
  d=$EXP/$(basename "$f" .aar)
  unzip -q -o "$f" -d "$d"
  case $f in */aar/main/*) dest=$OUT/classes ;; *) dest=$OUT/test-classes ;; esac
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$dest"
  done
  if [ -d "$d/res" ]; then
    # aapt(1) knows neither AAPT2's <id name="x"/> nor android:lStar (API 31; Debian's framework-res is API 29)
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    find "$d/res" -name '*.xml' -exec sed -i -E -e '/<attr name="android:lStar"[[:space:]]*\/>/d' -e 's#[[:space:]]android:lStar="[^"]*"##g' {} +
    RES_ARGS+=(-S "$d/res")
  fi
  # a library whose code reads its own R needs that R class
  if [ -s "$d/R.txt" ]; then PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
find "$OUT/classes" "$OUT/test-classes" -name module-info.class -delete

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FW" \
  -S "$BASE/src/main/res" "${RES_ARGS[@]}" -A "$BASE/src/main/assets" \
  -J "$RGEN" --extra-packages "$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)" \
  -F "$OUT/android/resources.ap_"

cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/android/resources.ap_
android_custom_package=$PKG
PROPS
