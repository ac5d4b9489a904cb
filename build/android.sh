#!/bin/bash
# Run by Maven (generate-sources): unpacks the AARs copied to target/aar, puts their classes into
# target/classes, patches what Debian's aapt 1 cannot read, links app and library resources into
# target/resources.ap_ (library R classes into target/generated-sources/r) and writes
# Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target; U=$T/aar-unpacked; R=$T/generated-sources/r
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$U" "$R"; mkdir -p "$U" "$R" "$T/classes"
pkgs=(); res=()
for aar in "$T"/aar/*.aar; do
  d=$U/$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
  done
  [ -d "$d/res" ] || continue
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  res+=(-S "$d/res")
  # aapt 1: <id> tags, formats on android: attrs, forward @id references
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]*") +format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*" +(name="android:[^"]*")#<attr \1#g' \
    -e '/<declare-styleable name="ColorStateListItem">/,/<\/declare-styleable>/{/<attr name="android:lStar"/d}' {} +
  ids=$({ grep -rhoE '@\+?id/[A-Za-z0-9_]+' "$d/res" || true; } | sed 's#.*/##' | sort -u)
  have=$({ grep -rhoE 'type="id" name="[^"]*"|name="[^"]*" type="id"' "$d/res" || true; } | { grep -oE 'name="[^"]*"' || true; } | cut -d'"' -f2 | sort -u)
  ids=$(comm -23 <(echo "$ids") <(echo "$have"))
  if [ -n "$ids" ]; then
    mkdir -p "$d/res/values"
    { echo '<resources>'; for i in $ids; do echo "<item type=\"id\" name=\"$i\"/>"; done; echo '</resources>'; } > "$d/res/values/aapt-ids.xml"
  fi
done
pkgs=($(printf '%s\n' "${pkgs[@]}" | sort -u))
extra=$(IFS=:; echo "${pkgs[*]:1}")
aapt package -f -m --auto-add-overlay --non-constant-id -I "$FW" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -J "$R" --custom-package "${pkgs[0]}" --extra-packages "$extra" \
  -F "$T/resources.ap_"
# core reads ColorStateListItem_android_lStar, which framework-res (API 29) lacks: alias it to lStar
find "$R" -name R.java -exec sed -i -E \
  's#^( *)public static int ColorStateListItem_lStar *= *([0-9]+);#&\n\1public static int ColorStateListItem_android_lStar=\2;#' {} +
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=br.com.valdavia.farmapro_scan
P
