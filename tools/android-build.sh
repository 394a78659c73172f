#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs onto the class path,
# links the resources with Debian's aapt into R.java and target/resources.ap_,
# builds native-lib with gcc and writes Robolectric's test_config.properties.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$(mkdir -p "${1:-$base/target}" && cd "${1:-$base/target}" && pwd)
mkdir -p "$target/classes" "$target/aar" "$target/generated-sources/r" "$target/native"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    # aapt 1 reads no <id name="x"/>: write it as <item type="id" name="x"/>.
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

extra=()
if [ ${#packages[@]} -gt 0 ]; then
  extra=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
fi
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
link() {
  aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    "$@" -S "$base/src/main/res" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" "${extra[@]}" "${assets[@]}" \
    -F "$target/resources.ap_"
}
link

# The digests the integrity checks expect, as a release build makes them: of the packed entries
# ui.Resize names (stage_: C, chuck_/chucku_: E, with digest D) and of the signing certificate
# (saag_, digest F; the certificate the host's package manager gives the app). Linked again with
# them in front of the placeholders in res/values.
resize="$base/src/main/java/au/com/belvivik/msign/ui/Resize.java"
constant() { sed -n -E "s/.*String $1 = \"([^\"]+)\".*/\1/p" "$resize"; }
digest() { "$(constant "$1" | tr -d '-' | tr 'A-Z' 'a-z')sum" | cut -d' ' -f1; }
stage=$({ unzip -p "$target/resources.ap_" "$(constant C)" || true; } | digest D)
chuck=$({ unzip -p "$target/resources.ap_" "$(constant E)" || true; } | digest D)
saag=$(digest F < "$base/stubs/host/signing-cert.der")
mkdir -p "$target/generated-res/values"
cat > "$target/generated-res/values/digests.xml" <<XML
<?xml version="1.0" encoding="utf-8"?>
<resources>
    <string name="stage_" translatable="false">$stage</string>
    <string name="chuck_" translatable="false">$chuck</string>
    <string name="chucku_" translatable="false">$chuck</string>
    <string name="saag_" translatable="false">$saag</string>
</resources>
XML
link -S "$target/generated-res"

if [ -d "$base/src/main/c" ]; then
  jhome=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  gcc -shared -fPIC -O2 -I"$jhome/include" -I"$jhome/include/linux" \
    -o "$target/native/libnative-lib.so" "$base"/src/main/c/*.c
fi

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=au.com.belvivik.msign
PROPS
