#!/usr/bin/env bash
# Unpacks each AAR's classes into target/classes, links src/main/res with the AARs' res/ through Debian's aapt
# into target/generated-sources/r (R) and target/resources.ap_, and points Robolectric at the result.
set -e
T=$(realpath -m "${1:-target}"); mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
pkgs=(); res=()
for aar in $T/aar/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  [ -d "$d" ] || { mkdir -p "$d"; (cd "$d" && jar xf "$aar"); }
  [ -f "$d/classes.jar" ] && (cd $T/classes && jar xf "$d/classes.jar")
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -J $T/generated-sources/r -F $T/resources.ap_
printf 'android_resource_apk=%s\nandroid_custom_package=com.alvano.mayi\n' "$T/resources.ap_" \
  > $T/test-classes/com/android/tools/test_config.properties
