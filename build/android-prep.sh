#!/usr/bin/env bash
# Unpacks the AAR dependencies onto the class paths and runs aapt to make R and the resources apk.
# Called by maven-antrun in generate-sources with the build directory as its argument.
set -euo pipefail
T="$1"
mkdir -p "$T/aars" "$T/test-aars" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
unpack() { # $1 = folder of .aar files, $2 = unpack root, $3 = classes folder
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d="$2/$(basename "$aar" .aar)"
    if [ ! -f "$d/.done" ] || [ "$aar" -nt "$d/.done" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
      for j in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -s "$j" ] && { unzip -qo "$j" -d "$3" -x "META-INF/*" 2>/dev/null || [ $? -le 11 ]; }
      done
      touch "$d/.done"
    fi
  done
}
unpack "$T/aar-files" "$T/aars" "$T/classes"
unpack "$T/test-aar-files" "$T/test-aars" "$T/test-classes"
# androidx.core and support-compat 28 both define these attrs: aapt v1 refuses the second format.
v="$T/aars/androidx.core.core/res/values/values.xml"
[ -f "$v" ] && perl -0pi -e 's#<attr (?:format="[^"]*" )?name="(fontProviderFetchStrategy|fontProviderFetchTimeout|fontStyle)"(?: format="[^"]*")?>.*?</attr>#<attr name="$1"/>#gs' "$v"
args=(); pkgs="com.tencent.bugly.crashreport:com.bumptech.glide"
for d in "$T"/aars/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  --extra-packages "$pkgs" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.fenix.videoeditor.screenrecorder
P
