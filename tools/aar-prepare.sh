#!/bin/bash
# Android build step for plain Maven, run by exec-maven-plugin in generate-sources,
# after maven-dependency-plugin copied the AARs into target/aars (compile/runtime
# scope) and target/test-aars (test scope only). It
#  1. unpacks each AAR and extracts its classes.jar (and libs/*.jar) into
#     target/classes (app AARs) or target/test-classes (test-only AARs), which
#     puts them on Maven's compile and test class paths;
#  2. runs aapt over src/main/res plus every AAR's res/, writing R.java for the
#     app package and for every AAR package (all with the same ids) into
#     target/generated-sources/aapt, and the resources apk target/resources.ap_;
#  3. writes target/test-classes/com/android/tools/test_config.properties, which
#     tells Robolectric where the manifest and the resources apk are.
# Usage: aar-prepare.sh <basedir> <build dir> <framework-res.apk>
set -euo pipefail
base=$1 target=$2 framework=$3
manifest=$base/src/main/AndroidManifest.xml
gen=$target/generated-sources/aapt

package_of() { # package attribute of an AndroidManifest.xml
  sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$1" | head -n 1
}

unpack() { # <dir with *.aar> <class output dir>
  mkdir -p "$2"
  local aar dir j
  for aar in "$1"/*.aar; do
    [ -f "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
  done
}
unpack "$target/aars" "$target/classes"
unpack "$target/test-aars" "$target/test-classes"

# App resources first: with --auto-add-overlay the first -S that defines a resource wins.
args=(-S "$base/src/main/res")
if [ -d "$base/src/main/assets" ]; then args+=(-A "$base/src/main/assets"); fi
pkgs=()
for d in "$target"/aars/*/; do
  if [ -d "${d}res" ] && [ -n "$(ls -A "${d}res")" ]; then args+=(-S "${d}res"); fi
  # An AAR's classes use <its package>.R for its own and its dependencies' resources
  # whenever its R.txt is non-empty, even if it has no res/ of its own.
  if [ -s "${d}R.txt" ]; then pkgs+=("$(package_of "${d}AndroidManifest.xml")"); fi
done
if [ ${#pkgs[@]} -gt 0 ]; then
  args+=(--extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)")
fi

rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
  -M "$manifest" -I "$framework" "${args[@]}" \
  -J "$gen" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=$(package_of "$manifest")
PROPS
