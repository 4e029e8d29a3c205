#!/usr/bin/env bash
# Runs in target/: unzips the AARs that Maven copied, puts their classes.jar on the class paths,
# makes R and the resource apk with Debian's aapt and tells Robolectric where they are.
# Arguments: the project's root, the framework-res.apk to link against.
set -e
base=$1
mkdir -p classes test-classes/com/android/tools generated-sources/r
res=(-S "$base/src/main/res")
packages=()
for aar in aars/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d classes -x 'META-INF/*'; fi
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
for aar in test-aars/*.aar; do
  unzip -q -o "$aar" classes.jar -d "${aar%.aar}"
  unzip -q -o "${aar%.aar}/classes.jar" -d test-classes -x 'META-INF/*'
done
aapt package -f --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" -I "$2" \
  -m -J generated-sources/r -F resources.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=org.zalmera.webclient\n' \
  "$base/src/main/AndroidManifest.xml" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
