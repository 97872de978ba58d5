#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (target/aars, target/test-aars) onto the class paths, then
# links the resources with Debian's aapt: the app's R, each AAR's R and the resource apk that
# Robolectric reads. Usage: build/aapt.sh TARGET_DIR FRAMEWORK_RES_APK
set -e
T=$1
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res=()
pkgs=""
for a in "$T"/aars/*.aar "$T"/test-aars/*.aar; do
  n=$(basename "$a" .aar)
  d=$T/aar/$n
  out=$T/classes
  case $a in
    "$T"/test-aars/*) [ -f "$T/aars/$n.aar" ] && continue; out=$T/test-classes ;;
  esac
  if [ ! -d "$d" ]; then
    mkdir -p "$d"
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$out" -x 'META-INF/*'
    done
    # This aapt knows no <id name="x"/> shorthand.
    [ -f "$d/res/values/values.xml" ] && sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' "$d/res/values/values.xml"
  fi
  if [ "$out" = "$T/classes" ] && [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I "$2" --extra-packages "${pkgs#:}" -J "$T/generated-sources/r" -F "$T/resources.ap_"
