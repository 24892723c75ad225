#!/usr/bin/env bash
# Prepares the Android parts Maven cannot do by itself.
#  0. unzips the AARs copied by maven-dependency-plugin (target/aar-files, target/test-aar-files)
#  1. extracts their classes.jar (+ libs/*.jar) into target/aar-classes and target/test-aar-classes
#     (the pom puts these on the kotlinc/javac/surefire class paths); needs unzip
#  2. runs aapt (v1) over the app's res/ and every AAR's res/: writes R.java for the
#     app package, for --extra-packages (own library packages + every AAR package whose
#     classes reference their own R), and the resource package target/<name>.ap_
#  3. writes com/android/tools/test_config.properties for Robolectric (binary resources)
# usage: android-resources.sh <basedir> <builddir> <app package> <extra own packages, colon separated>
set -euo pipefail
BASE=$1; OUT=$2; APP_PKG=$3; OWN_EXTRA=${4:-}
AAPT=${AAPT:-aapt}
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW not found: apt-get install android-framework-res" >&2; exit 1; }

extract() { # jar destdir
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"
  else (cd "$2" && jar xf "$(readlink -f "$1")"); fi
}

# 0. unzip the AARs that maven-dependency-plugin copied (copy-dependencies, includeTypes aar)
unpack_aars() { # from to [skip those also in this dir]
  rm -rf "$2"; mkdir -p "$2"
  for a in "$1"/*.aar; do
    [ -f "$a" ] || continue
    [ -n "${3:-}" ] && [ -f "$3/$(basename "$a")" ] && continue
    n=$(basename "$a" .aar); mkdir -p "$2/$n"; extract "$a" "$2/$n"
  done
}
unpack_aars "$OUT/aar-files" "$OUT/aars"
# test-aar-files holds every AAR (excludeScope does not drop compile scope): keep the test-only ones
unpack_aars "$OUT/test-aar-files" "$OUT/test-aars" "$OUT/aar-files"

# 1. classes: target/aar-classes (compile) and target/test-aar-classes (test only).
#    Not into target/classes: kotlinc fails to resolve nested classes ("Cannot access
#    'X.Y' which is a supertype of ...") that lie in its own output directory.
rm -rf "$OUT/aar-classes" "$OUT/test-aar-classes"; mkdir -p "$OUT/aar-classes" "$OUT/test-aar-classes"
for d in "$OUT"/aars/*/; do
  if [ -f "$d/classes.jar" ]; then extract "$d/classes.jar" "$OUT/aar-classes"; fi
  for j in "$d"/libs/*.jar; do if [ -f "$j" ]; then extract "$j" "$OUT/aar-classes"; fi; done
done
for d in "$OUT"/test-aars/*/; do
  if [ -f "$d/classes.jar" ]; then extract "$d/classes.jar" "$OUT/test-aar-classes"; fi
  for j in "$d"/libs/*.jar; do if [ -f "$j" ]; then extract "$j" "$OUT/test-aar-classes"; fi; done
done

# 2. aapt
GEN=$OUT/generated-sources/r
rm -rf "$GEN"; mkdir -p "$GEN"
resargs=()
[ -d "$BASE/src/main/res" ] && resargs+=(-S "$BASE/src/main/res")
[ -d "$BASE/stubs/res" ] && resargs+=(-S "$BASE/stubs/res")
assetargs=()
[ -d "$BASE/src/main/assets" ] && assetargs+=(-A "$BASE/src/main/assets")
extra=()
[ -n "$OWN_EXTRA" ] && IFS=: read -r -a extra <<<"$OWN_EXTRA"
# AARs whose resources must not be merged (androidx.* arrives only with play-services-maps 17,
# its attrs clash with the support library's): their classes stay on the class path
RES_SKIP=${RES_SKIP:-androidx.*}
for d in "$OUT"/aars/*/; do
  d=${d%/}
  case "$(basename "$d")" in $RES_SKIP) continue;; esac
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && resargs+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ -f "$d/classes.jar" ] || continue
  # does the library's code use its own R class?
  # (grep -c, not -q: with pipefail an early exit of grep would fail the pipe)
  if [ "$(unzip -p "$d/classes.jar" | grep -a -c "${pkg//.//}/R\\$")" != 0 ]; then extra+=("$pkg"); fi
done
extrapk=$(printf '%s\n' "${extra[@]}" | grep -v "^$APP_PKG\$" | sort -u | paste -sd: -)
mkdir -p "$OUT/android"
"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FW" \
  "${resargs[@]}" "${assetargs[@]}" \
  -J "$GEN" \
  ${extrapk:+--extra-packages "$extrapk"} \
  -F "$OUT/android/resources.ap_"
echo "aapt: R for $APP_PKG and ${extrapk//:/ }"

# 3. Robolectric config
CFG=$OUT/test-classes/com/android/tools
mkdir -p "$CFG" "$OUT/android/assets"
cp "$BASE/src/main/AndroidManifest.xml" "$OUT/android/AndroidManifest.xml"
cat > "$CFG/test_config.properties" <<PROPS
android_resource_apk=$OUT/android/resources.ap_
android_merged_manifest=$OUT/android/AndroidManifest.xml
android_custom_package=$APP_PKG
PROPS
