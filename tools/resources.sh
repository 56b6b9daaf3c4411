#!/usr/bin/env bash
# Links the app's resources with Debian's aapt (packages aapt and android-framework-res) and puts
# the classes of the AAR libraries on the class path; run by Maven in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
rm -rf "$out/aar-x" "$out/generated-sources/r" "$out/aapt-stub"
mkdir -p "$out/aar-x" "$out/classes" "$out/generated-sources/r" "$out/aapt-stub/res/values" \
    "$out/symbols" "$out/test-classes/com/android/tools"

res=(-S src/main/res)
packages=()
for aar in "$out"/aar/*.aar; do
    dir="$out/aar-x/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes"
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
# aapt 1 knows only the <item type="id"> form of aapt2's <id name="x"/>.
grep -rl '<id name=' "$out"/aar-x/*/res 2>/dev/null |
    xargs -r sed -i 's/<id name="\([^"]*\)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g'

# framework-res.apk is API 29: newer attributes come from a stub pinned to their API 35 ids.
stub="$out/aapt-stub"
echo '<manifest package="android"/>' > "$stub/AndroidManifest.xml"
cat > "$stub/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="dataExtractionRules" format="reference"/>
    <attr name="lStar" format="float"/>
    <attr name="enableOnBackInvokedCallback" format="boolean"/>
    <public type="attr" name="dataExtractionRules" id="0x0101063e"/>
    <public type="attr" name="lStar" id="0x01010647"/>
    <public type="attr" name="enableOnBackInvokedCallback" id="0x0101066c"/>
</resources>
XML
framework=/usr/share/android-framework-res/framework-res.apk
aapt package -f -x -M "$stub/AndroidManifest.xml" -S "$stub/res" -I "$framework" \
    -F "$stub/stub.apk" > "$out/aapt.log" 2>&1 || { cat "$out/aapt.log"; exit 1; }

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I "$framework" -I "$stub/stub.apk" -F "$out/resources.ap_" -J "$out/generated-sources/r" \
    --extra-packages "$extra" --output-text-symbols "$out/symbols" > "$out/aapt.log" 2>&1 ||
    { cat "$out/aapt.log"; exit 1; }
# The committed R.java is the app's R.
rm -f "$out/generated-sources/r/club/lorsatra/player/probe/R.java"

root=$(pwd)
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$out/resources.ap_
android_custom_package=club.lorsatra.player.probe
PROPS
