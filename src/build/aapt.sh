#!/bin/bash
# Generates R.java (app + every AAR package) and a resource APK for Robolectric with Debian's aapt.
# usage: aapt.sh <basedir> <build dir>
set -euo pipefail
BASE=$1; OUT=$2
AARS=$OUT/aar
# unpack each AAR (copied by maven-dependency-plugin copy-dependencies) into its own dir,
# and its classes.jar + libs/*.jar into target/classes, which is on the compile and test class path
rm -rf "$AARS"; mkdir -p "$AARS" "$OUT/classes"
for f in "$OUT"/aar-files/*.aar; do
  [ -e "$f" ] || continue
  n=$(basename "$f" .aar); mkdir -p "$AARS/$n"
  unzip -q -o "$f" -d "$AARS/$n"
  for j in "$AARS/$n"/classes.jar "$AARS/$n"/libs/*.jar; do
    [ -e "$j" ] || continue
    unzip -q -o "$j" -d "$OUT/classes" -x 'META-INF/*' || [ $? -eq 11 ]   # 11: nothing matched the exclusion
  done
done
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
RES_ARGS=(-S "$BASE/src/main/res")
PKGS=()
for d in "$AARS"/*/; do
  d=${d%/}
  [ -d "$d/res" ] || continue
  # Debian's aapt is aapt1 and links against the API 29 framework-res.apk; AARs are made for aapt2.
  # Rewrite their values files:
  #  - <id name="x"/> (aapt2 only)                     -> <item type="id" name="x"/>
  #  - <attr format=".." name="android:x"/> in styleables -> no format (aapt1: "has already been defined")
  #  - <attr name="android:lStar"/> (API 31; androidx.core >= 1.7) -> local attr android_lStar, which keeps
  #    the generated field name R.styleable.ColorStateListItem_android_lStar that core's classes read
  # resources for API 30+ (values-v31, color-v31, ...) name framework symbols that API 29 lacks: drop them
  find "$d/res" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])$' -exec rm -rf {} +
  for f in "$d"/res/values*/*.xml; do
    [ -e "$f" ] || continue
    sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
           -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
           -e 's#\(<attr name="android:[A-Za-z_]*"\) format="[^"]*"#\1#g' \
           -e 's#<dimen name="\([^"]*\)">\([0-9.]*%\)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' \
           -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' "$f"
  done
  # aapt1 fails on forward references to ids declared later in a layout: make every @id/ a @+id/
  for f in "$d"/res/layout*/*.xml; do [ -e "$f" ] && sed -i 's#"@id/#"@+id/#g' "$f"; done
  if grep -rqs '<macro' "$d/res"; then python3 "$BASE/src/build/expand_macros.py" "$d/res"; fi
  RES_ARGS+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # androidx.cardview.R is a source file of the project (src/main/java/androidx/cardview/R.java): no second one
  [ -n "$pkg" ] && [ "$pkg" != androidx.cardview ] && PKGS+=("$pkg")
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
mkdir -p "$OUT/generated-sources/r"
set -x
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  -J "$OUT/generated-sources/r" \
  -F "$OUT/resources.ap_" \
  --extra-packages "$EXTRA" \
  "${RES_ARGS[@]}"
