#!/bin/bash
# Developer check, apart from Maven's target/: compiles the given sources (javac pulls in what they
# use from src/main/java, stubs/java and, for tests, src/test/java and stubs/server) into OUT, with
# R and the resource apk made there from src/main/res. With -t it then runs the given test classes
# under Robolectric.
# Usage: build/check.sh OUT FILE.java...            compile
#        build/check.sh OUT -t a.b.SomeTest...       compile src/test/java and run these tests
# Needs 'mvn -q generate-sources' run once (target/aars, target/cp.txt).
set -e
cd "$(dirname "$0")/.."
OUT=$(realpath -m "${1:?out dir}"); shift
TESTS=(); [ "$1" = -t ] && { shift; TESTS=("$@"); set --; }
[ -f target/cp.txt ] || mvn -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test >/dev/null
rm -rf "$OUT/classes" "$OUT/r"  # R ids are inlined into classes: stale classes keep old ids
mkdir -p "$OUT/r" "$OUT/classes/com/android/tools"
RES=(-S src/main/res); PACKAGES=com.ralrovik.bikeatorlib:com.ralrovik.libator
for aar in target/aars/*/; do
  case "$aar" in *monitor*|*espresso*) continue ;; esac
  [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ] && RES+=(-S "$aar/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" 2>/dev/null | head -1)
  [ -n "$pkg" ] && PACKAGES=$PACKAGES:$pkg
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${RES[@]}" \
  $([ -d src/main/assets ] && echo -A src/main/assets) -I /usr/share/android-framework-res/framework-res.apk -J "$OUT/r" \
  --extra-packages "$PACKAGES" -F "$OUT/ralrovik.ap_"
cat > "$OUT/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$OUT/ralrovik.ap_
android_custom_package=com.ralrovik.ralrovik_alpha
PROPS
CP="$OUT/classes:src/main/resources:src/test/resources:target/test-classes:target/classes:$(cat target/cp.txt)"
SP="src/main/java:stubs/java:$OUT/r"
FILES=("$@" src/main/java/com/ralrovik/libator/*Android.java)  # loaded by name only
if [ ${#TESTS[@]} -gt 0 ]; then
  SP="$SP:src/test/java:stubs/server"
  for t in "${TESTS[@]}"; do FILES+=("src/test/java/${t//.//}.java"); done
fi
FILES+=($(find "$OUT/r" -name '*.java'))
javac -nowarn -encoding UTF-8 -Xmaxerrs 100000 -implicit:class -sourcepath "$SP" -d "$OUT/classes" -cp "$CP" "${FILES[@]}" 2>&1 | grep -v '^Note:' || true
if [ ${#TESTS[@]} -gt 0 ]; then
  java -Drobolectric.usePreinstrumentedJars=false -Xmx3g -cp "$CP" org.junit.runner.JUnitCore "${TESTS[@]}"
fi
