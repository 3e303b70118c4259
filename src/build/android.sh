#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar, puts their classes on the class paths and
# links every resource with Debian's aapt into R classes (target/android/gen) and a resource apk
# (target/android/resources.ap_) that Robolectric reads.
# Usage: android.sh <Capacitor's src/main folder>; run from the project folder by Maven.
set -euo pipefail
cap="$1"
t=target
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar/x" "$t/android/res" "$t/android/gen" "$t/android/assets"
mkdir -p "$t/aar/x" "$t/android/res" "$t/android/gen" "$t/android/assets" "$t/classes" "$t/test-classes"
packages=com.getcapacitor.android
res_args=(-S src/main/res -S "$cap/res")

unpack() { # unpack <aar> <classes folder>
  local aar="$1" out="$2" name x
  name=$(basename "$aar" .aar)
  x="$t/aar/x/$name"
  unzip -qo "$aar" -d "$x"
  for jar in "$x/classes.jar" "$x"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    # aapt v1 reads neither <id name=".."/> nor android:lStar: rewrite a copy of the library res.
    cp -r "$x/res" "$t/android/res/$name"
    find "$t/android/res/$name" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' \
      -e 's# android:lStar="[^"]*"##g' {} +
    res_args+=(-S "$t/android/res/$name")
  fi
  local pkg
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages="$packages:$pkg"
  return 0
}

for aar in "$t"/aar/main/*.aar; do unpack "$aar" "$t/classes"; done
for aar in "$t"/aar/test/*.aar; do
  [ -f "$t/aar/main/$(basename "$aar")" ] || unpack "$aar" "$t/test-classes"
done

cp -r "$cap/assets/." "$t/android/assets/"
cp -r src/main/assets/. "$t/android/assets/"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -A "$t/android/assets" -I "$fw" \
  -J "$t/android/gen" --extra-packages "$packages" -F "$t/android/resources.ap_"
