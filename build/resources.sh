#!/usr/bin/env bash
# Unpacks the AAR and apklib dependencies, generates R (aapt) and the AIDL interfaces,
# and links the resources apk that Robolectric reads. Called by Maven (generate-sources).
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/generated-sources/aidl" "$target/apklib"

res=(-S "$base/src/main/res")
packages=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
for apklib in "$aars"/*.apklib; do
  unzip -q -o "$apklib" -d "$target/apklib"
  # android-all exposes LinearLayout's hidden hasDividerBeforeChildAt as protected; the library's
  # private twin may not narrow it
  sed -i 's/private boolean hasDividerBeforeChildAt/protected boolean hasDividerBeforeChildAt/' \
    "$target/apklib/src/com/viewpagerindicator/IcsLinearLayout.java"
  res+=(-S "$target/apklib/res")
  packages+=(com.viewpagerindicator)
done

aidl -I"$base/src/main/aidl" -o"$target/generated-sources/aidl" $(find "$base/src/main/aidl" -name '*.aidl')

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# the committed app/zenrovia/Manifest.java is the one that is compiled
rm -f "$target/generated-sources/r/app/zenrovia/Manifest.java"
