#!/bin/sh
# Called by exec-maven-plugin in generate-sources (cwd = project dir) after the AARs were copied to target/aars/.
# Unpacks them, patches their res for Debian's aapt (v1), runs aapt (target/resources.ap_ + R.java for the app and
# every library package), puts each AAR's classes.jar and libs/*.jar into target/classes, and writes the
# test_config.properties that tells Robolectric where the resource apk and manifest are.
# androidx.lifecycle.viewmodel.savedstate gets no generated R: the project holds that R itself (see public.xml).
set -eu
APP=com.obroro.decibel.sounddetector.noicedetector.soundmeter OWN_R=androidx.lifecycle.viewmodel.savedstate
T="$PWD/target" PKGS="" STAMP="$PWD/target/classes/.android-res.stamp"
mkdir -p "$T/test-classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' \
  "$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" "$APP" \
  > "$T/test-classes/com/android/tools/test_config.properties"
# Skip when nothing changed since the last full run (target/aars is removed so the next copy is exactly the pom's set).
if [ -f "$STAMP" ] && [ -z "$(find pom.xml "$0" src/main -newer "$STAMP" ! -name '*.java' | head -n 1)" ]; then
  rm -rf "$T/aars"; exit 0
fi
rm -rf "$T/aar" "$T/classes" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"
set --
if [ -d src/main/assets ]; then set -- -A src/main/assets; fi
for a in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$a" .aar)"
  unzip -q "$a" -d "$d"
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' -e 's/"@id\//"@+id\//g' {} +
    set -- "$@" -S "$d/res"
  fi
  if [ -d "$d/assets" ]; then set -- "$@" -A "$d/assets"; fi
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
    if [ "$p" != "$OWN_R" ]; then PKGS="$PKGS:$p"; fi
  fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi; done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "$@" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "${PKGS#:}"
rm -rf "$T/aars"; touch "$STAMP"
