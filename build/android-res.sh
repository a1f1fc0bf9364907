#!/bin/bash
# Makes the Android parts that Maven cannot: puts the classes of every unpacked AAR on the class
# path, runs aapt over the app's and the AARs' resources (R.java for each package that reads its
# R, and the resource apk Robolectric reads) and tells Robolectric where that apk is.
set -e
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
RES=(-S src/main/res)
PACKAGES=com.ralrovik.bikeatorlib:com.ralrovik.libator
for f in $T/aar-files/*.aar; do
  aar=$T/aars/$(basename "$f" .aar)
  [ -d "$aar" ] || (mkdir -p "$aar" && cd "$aar" && jar xf "$OLDPWD/$f")
done
for aar in $T/aars/*/; do
  case "$aar" in
    *monitor*|*espresso*) dest=$T/test-classes ;;
    *) dest=$T/classes ;;
  esac
  [ -f "$aar/classes.jar" ] && (cd "$dest" && jar xf "$OLDPWD/$aar/classes.jar" && rm -rf META-INF)
  [ "$dest" = $T/classes ] || continue
  [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ] && RES+=(-S "$aar/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PACKAGES=$PACKAGES:$pkg
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${RES[@]}" \
  $([ -d src/main/assets ] && echo -A src/main/assets) -I "$FRAMEWORK" -J $T/generated-sources/r \
  --extra-packages "$PACKAGES" -F $T/ralrovik.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/ralrovik.ap_
android_custom_package=com.ralrovik.ralrovik_alpha
PROPS
