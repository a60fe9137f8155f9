#!/usr/bin/env bash
# Does, for a plain Maven build, the Android steps that the Android Gradle plugin would do.
# Run by exec-maven-plugin in the android module's generate-sources phase, after maven-dependency-plugin
# wrote <build>/android/aars-main.txt and aars-test.txt (':'-separated AAR paths, in pom order).
#   1. unpacks each AAR; the classes of its classes.jar (and libs/*.jar) go to <build>/classes,
#      those of test-only AARs (Robolectric's androidx.test:monitor...) to <build>/test-classes;
#   2. rewrites, in the unpacked copies, three AAPT2-only forms in res/ that aapt v1 rejects;
#   3. runs Debian's aapt (v1) on <src>/res + every AAR's res/ (the first -S wins on a clash):
#      R.java for the app's package and for each library package, and <build>/android/resources.ap_;
#   4. compiles the R classes into <build>/classes;
#   5. writes com/android/tools/test_config.properties (read by Robolectric) to <build>/test-classes.
# usage: android-res.sh <src/main dir> <build dir> <java.home> [pkg:pkg...]
#   the optional last argument names more packages of the app's own code that need an R class
#   (code that imports e.g. com.example.feature.R while the manifest's package is com.example)
# needs: apt-get install aapt android-framework-res unzip
set -euo pipefail
src=$1 build=$2 javahome=$3 more_pkgs=${4:-}
aapt=${AAPT:-aapt}
fwres=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v "$aapt" >/dev/null || { echo "android-res.sh: no aapt; run: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$fwres" ] || { echo "android-res.sh: no $fwres; run: apt-get install -y android-framework-res" >&2; exit 1; }
command -v unzip >/dev/null || { echo "android-res.sh: no unzip; run: apt-get install -y unzip" >&2; exit 1; }

src=$(cd "$src" && pwd)
manifest=$src/AndroidManifest.xml
out=$build/android
rm -rf "$out/aar" "$out/gen"
mkdir -p "$out/aar" "$out/gen" "$build/classes" "$build/test-classes"

pkg_of() { grep -oE '[[:space:]]package="[^"]*"' "$1" | head -1 | cut -d'"' -f2; }
app_pkg=$(pkg_of "$manifest")

# unpack one AAR into $out/aar/<file name>; the classes of its jars into $2; print the folder
unpack() {
  local aar=$1 classes=$2 d j
  d=$out/aar/$(basename "$aar" .aar)
  mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$classes"; fi
  done
  echo "$d"
}

# aapt v1 (Android 10) rejects what AAPT2 accepts here; same meaning after the rewrite:
#  <id name="x"/>                        -> <item type="id" name="x"/>  (lifecycle 2.3, savedstate 1.1)
#  <attr format=".." name="android:x"/>  -> <attr name="android:x"/>    (constraintlayout 2.1)
#  "@id/x" met before its "@+id/x"       -> "@+id/x", outside values/   (material 1.3+ time picker)
normalize() {
  local res=$1 f
  for f in $(grep -rlE '<id name=|<attr [^>]*name="android:' "$res" --include='*.xml' || true); do
    sed -i -E -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' "$f"
  done
  for f in $(grep -rl '"@id/' "$res" --include='*.xml' --exclude-dir='values*' || true); do
    sed -i 's#"@id/#"@+id/#g' "$f"
  done
}

list() { if [ -f "$1" ]; then tr ':' '\n' < "$1" | sed '/^$/d'; fi; }
mapfile -t main_aars < <(list "$out/aars-main.txt")
mapfile -t test_aars < <(list "$out/aars-test.txt")

res_args=() extra=()
for aar in "${main_aars[@]}"; do
  d=$(unpack "$aar" "$build/classes")
  # the old support library (only for ARouter's support-v4 types): its classes, not its res/
  case $aar in */com/android/support/*|*/android/arch/*) continue;; esac
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    normalize "$d/res"
    res_args+=(-S "$d/res")
  fi
  # a library whose R.txt lists symbols needs its own R class: its bytecode reads <package>.R$<type>.<name>
  if [ -s "$d/R.txt" ]; then
    p=$(pkg_of "$d/AndroidManifest.xml")
    if [ -n "$p" ] && [ "$p" != "$app_pkg" ]; then extra+=("$p"); fi
  fi
done
# ARouter finds its route classes by scanning the APK's dex files, which don't exist on the JVM:
# stubs/libs has the replacement of this one class, which reads the class path instead
rm -f "$build"/classes/com/alibaba/android/arouter/utils/ClassUtils*.class
# ARouter hands a fragment route its extras only when it is a support-v4 Fragment; jetified (as the Android
# build's Jetifier does) it names the androidx Fragment: one class-name constant (length 31 -> 30) rewritten
perl -0777 -pi -e 's{\x01\x00\x1fandroid/support/v4/app/Fragment}{\x01\x00\x1eandroidx/fragment/app/Fragment}g' \
  "$build"/classes/com/alibaba/android/arouter/launcher/_ARouter.class

for aar in "${test_aars[@]}"; do
  case " ${main_aars[*]} " in *" $aar "*) continue;; esac
  unpack "$aar" "$build/test-classes" >/dev/null
done

assets=$src/assets
if [ ! -d "$assets" ]; then assets=$out/assets; mkdir -p "$assets"; fi
if [ -n "$more_pkgs" ]; then IFS=: read -ra more <<<"$more_pkgs"; extra+=("${more[@]}"); fi
extra_list=$(printf '%s\n' "${extra[@]}" | sort -u | paste -sd: -)

"$aapt" package -f -m --auto-add-overlay \
  -M "$manifest" -S "$src/res" "${res_args[@]}" -A "$assets" \
  -I "$fwres" \
  -J "$out/gen" ${extra_list:+--extra-packages "$extra_list"} \
  --output-text-symbols "$out" \
  -F "$out/resources.ap_"

find "$out/gen" -name '*.java' > "$out/r-sources.txt"
"$javahome/bin/javac" -nowarn -encoding UTF-8 --release 8 -implicit:none -d "$build/classes" @"$out/r-sources.txt"

mkdir -p "$build/test-classes/com/android/tools"
cat > "$build/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$out/resources.ap_
android_merged_assets=$assets
android_custom_package=$app_pkg
EOF
echo "android-res.sh: ${#main_aars[@]} AARs; R for $app_pkg and ${#extra[@]} more packages; $out/resources.ap_"
