#!/bin/bash
# Puts the AAR libraries' classes on Maven's class paths and makes R with Debian's aapt (v1)
# from the app's and the libraries' res, plus Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes" "$T/aar"

# 1. unzip each AAR; its classes go to target/classes (test AARs to target/test-classes)
extract() { # dir-of-aars classes-dir
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d="$T/aar/$(basename "$aar" .aar)"
    if [ ! -d "$d" ]; then
      mkdir -p "$d" && unzip -qo "$aar" -d "$d"
      # aapt v1 dialect: <id name=".."/> and format= on android: attrs
      if [ -d "$d/res" ]; then
        find "$d/res" -name '*.xml' -path '*values*' -print0 | xargs -0 -r sed -i -E \
          -e 's#<id name="([^"]*)"( /|/)>#<item type="id" name="\1"/>#g' \
          -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
          -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
      fi
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -e "$j" ] && unzip -qo "$j" -d "$2"
    done
  done
  rm -rf "$2/META-INF"
}
extract "$T/aar-files" "$T/classes"
extract "$T/aar-test-files" "$T/test-classes"

# 2. every @+id of app and library res, so that aapt v1 finds ids used before they are defined
RES_ARGS=(-S src/main/res)
PKGS=()
for d in "$T"/aar/*/; do
  [ -d "$d/res" ] && RES_ARGS+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
mkdir -p "$T/res-ids/values"
{
  echo '<?xml version="1.0" encoding="utf-8"?><resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_.]+' src/main/res "$T"/aar/*/res 2>/dev/null | sed 's#@+id/##' | sort -u |
    sed 's#.*#<item type="id" name="&"/>#'
  echo '</resources>'
} > "$T/res-ids/values/ids.xml"
RES_ARGS+=(-S "$T/res-ids")

# 3. aapt: R.java for the app and every library package, and the binary resources for Robolectric
rm -rf "$T/generated-sources/r" "$T/generated-r-libs"
mkdir -p "$T/generated-sources/r" "$T/generated-r-libs"
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -v '^com.drariren.nojavan$' | paste -sd: -)
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$EXTRA" -F "$T/resources.ap_"

# 4. library R classes are compiled here, out of Maven's source roots (src/main/java/androidx/cardview/R.java is excluded there)
(cd "$T/generated-sources/r" && find . -name R.java ! -path './com/drariren/nojavan/*' -print0 |
  xargs -0 -I{} sh -c 'mkdir -p "$(dirname "$1/{}")" && mv "{}" "$1/{}"' _ "$T/generated-r-libs")
find "$T/generated-r-libs" -name R.java > "$T/r-libs.txt"
javac -nowarn --release 8 -d "$T/classes" @"$T/r-libs.txt"

# 5. Robolectric reads the manifest and binary resources from here
mkdir -p "$T/generated-test-resources/robolectric/com/android/tools"
cat > "$T/generated-test-resources/robolectric/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.drariren.nojavan
PROPS
