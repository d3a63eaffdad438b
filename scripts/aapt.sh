#!/usr/bin/env bash
# Makes what the Android build tools would: the libraries' classes from their AARs, R for the app
# and each library package (Debian's aapt), the linked resources for Robolectric, and the two
# sources of the viewpagerindicator apklib that the app uses.
# Usage: scripts/aapt.sh [output dir, default target]; Maven runs it in generate-sources, after
# Maven copies the AARs to target/aars.
set -euo pipefail
cd "$(dirname "$0")/.."
OUT=${1:-target}
AARS=target/aars
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$OUT/aar-classes" "$OUT/classes" "$OUT/generated-sources/r" "$OUT/generated-sources/apklib" "$OUT/test-classes/com/android/tools"

# unpack each AAR / apklib that Maven copied to target/aars
find "$AARS" \( -name '*.aar' -o -name '*.apklib' \) | while read -r a; do
  [ -d "${a%.*}" ] || unzip -qo "$a" -d "${a%.*}"
done

# classes of each AAR (and the jars some AARs carry in libs/; not the old support jar in the apklib)
find "$AARS" \( -name classes.jar -o -path '*/libs/*.jar' \) ! -path '*viewpagerindicator*' | sort | while read -r jar; do
  unzip -qo "$jar" -d "$OUT/aar-classes"
done
rm -rf "$OUT/aar-classes/META-INF"
cp -r "$OUT/aar-classes/." "$OUT/classes/"

# res dirs and R packages of the libraries
res_args=()
packages=com.google.android.gms
while read -r manifest; do
  dir=$(dirname "$manifest")
  pkg=$(grep -o 'package="[^"]*"' "$manifest" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && packages="$packages:$pkg"
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
done < <(find "$AARS" -name AndroidManifest.xml | sort)

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" -J "$OUT/generated-sources/r" --extra-packages "$packages" \
  -F "$OUT/resources.ap_"
# Manifest.java of the app is kept in the sources
rm -f "$OUT/generated-sources/r/com/lordetra/android/presentainapp/Manifest.java"

# viewpagerindicator apklib: only the two classes the app uses
vpi=$(find "$AARS" -path '*viewpagerindicator*' -name CirclePageIndicator.java | head -1)
mkdir -p "$OUT/generated-sources/apklib/com/viewpagerindicator"
cp "$vpi" "$(dirname "$vpi")/PageIndicator.java" "$OUT/generated-sources/apklib/com/viewpagerindicator/"

# Robolectric reads the linked resources and the manifest from here
abs=$(pwd)
res_apk=$(realpath "$OUT/resources.ap_")
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$abs/src/main/AndroidManifest.xml
android_resource_apk=$res_apk
android_custom_package=com.lordetra.android.presentainapp
PROPS
