#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin
# copied the AARs to target/aars/{main,all}.
#  1. unpacks every AAR; classes.jar (+ libs/*.jar) -> target/classes (main) or target/test-classes (test-only)
#  2. aapt: app res + all AAR res -> target/resources.ap_ ; R.java for every library package
#  3. javac the generated library R classes into target/classes (app's own R is hand-written)
#  4. writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail
BASE="$(cd "$(dirname "$0")" && pwd)"
T="$BASE/target"
FRAMEWORK_RES="${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
APP_PKG=com.aldazo.proyectoorion

for tool in aapt unzip javac; do
  command -v "$tool" >/dev/null || { echo "missing $tool (apt-get install aapt android-framework-res unzip)" >&2; exit 1; }
done
[ -f "$FRAMEWORK_RES" ] || { echo "missing $FRAMEWORK_RES (apt-get install android-framework-res)" >&2; exit 1; }

rm -rf "$T/aar-unpacked" "$T/generated-sources/aapt"
mkdir -p "$T/aar-unpacked" "$T/classes" "$T/test-classes" "$T/generated-sources/aapt"

res_args=()
pkgs=()
test_components=""
for aar in "$T"/aars/all/*.aar; do
  name="$(basename "$aar" .aar)"
  dir="$T/aar-unpacked/$name"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$T/aars/main/$name.aar" ]; then dest="$T/classes"; else dest="$T/test-classes"; fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest"; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt2-only syntax -> aapt1: <id name="x"/> must be <item type="id" name="x"/>
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    # framework-res.apk from Debian is API 29: android:lStar (API 31, used by androidx.core) is unknown.
    # Replace it by an app attr "android_lStar" so R.styleable.ColorStateListItem_android_lStar still exists.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<attr name="android:lStar"\s*/>#<attr format="float" name="android_lStar"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ "$dest" = "$T/test-classes" ]; then
    # poor man's manifest merge: <application> children of test-only AARs (ui-test-manifest's
    # androidx.activity.ComponentActivity for createComposeRule(), androidx.test:core's activities)
    body="$(sed -n '/<application[^/]*>/,/<\/application>/p' "$dir/AndroidManifest.xml" | sed '1d;$d')"
    if [ -n "$body" ]; then test_components+="$body"$'\n'; fi
  fi
  pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  [ -n "$pkg" ] && pkgs+=("$pkg")
done

rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"
extra="$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$APP_PKG" | paste -sd: -)"

# manifest used for the (test) resources apk = app manifest + test-only components
MANIFEST="$T/AndroidManifest.xml"
awk -v extra="$test_components" '/<\/application>/ { printf "%s", extra } { print }' "$BASE/src/main/AndroidManifest.xml" > "$MANIFEST"

aapt package -f -m --auto-add-overlay --no-version-vectors \
  --min-sdk-version 24 --target-sdk-version 35 \
  -M "$MANIFEST" \
  -S "$BASE/src/main/res" "${res_args[@]}" \
  -I "$FRAMEWORK_RES" \
  --extra-packages "$extra" \
  -J "$T/generated-sources/aapt" \
  -F "$T/resources.ap_"

# The app package's R is hand-written (src/main/java/com/aldazo/proyectoorion/R.java): fail if any of its ids
# differs from what aapt assigned (ids are pinned by res/values/public.xml), then drop the generated copy.
gen_app_r="$T/generated-sources/aapt/${APP_PKG//.//}/R.java"
hand_r="$BASE/src/main/java/${APP_PKG//.//}/R.java"
# type/name/value triples of an R.java
r_ids() { awk '/class [a-z]+ *\{/ { t=$0; sub(/.*class /,"",t); sub(/ *\{.*/,"",t) }
  match($0, /int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+/) { s=substr($0,RSTART+4,RLENGTH-4); gsub(/ /,"",s); split(s,kv,"="); print t "/" kv[1], tolower(kv[2]) }' "$1"; }
r_ids "$gen_app_r" > "$T/aapt-app-ids.txt"
while read -r name value; do
  got="$(awk -v n="$name" '$1 == n { print $2; exit }' "$T/aapt-app-ids.txt")"
  # R.java also names resources that no job uses (zxing layouts, ids, colours): res/ leaves them out
  [ -n "$got" ] || continue
  [ "$got" = "$value" ] || { echo "R id mismatch: $name hand-written $value, aapt $got (pin it in res/values/public.xml)" >&2; exit 1; }
done < <(r_ids "$hand_r")
rm -f "$gen_app_r"

find "$T/generated-sources/aapt" -name R.java > "$T/aapt-r-files.txt"
javac -nowarn -encoding UTF-8 -d "$T/classes" @"$T/aapt-r-files.txt"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$MANIFEST
android_custom_package=$APP_PKG
PROPS
echo "android-prepare: $(ls "$T"/aars/all/*.aar | wc -l) aars, ${#pkgs[@]} packages, resources.ap_ $(stat -c %s "$T/resources.ap_") bytes"
