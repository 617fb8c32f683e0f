#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs in target/aars, puts their classes in
# target/classes, links the app's and their resources with Debian's aapt into target/resources.ap_,
# compiles the libraries' R classes, and tells Robolectric where the app's resources are.
set -euo pipefail
t=$PWD/target
rm -rf "$t/aar" "$t/r" "$t/android" "$t/resources.ap_"
mkdir -p "$t/aar" "$t/r" "$t/classes/com/android/tools" "$t/android/res/values"
res=() pkgs=()
for f in "$t"/aars/*.aar; do
  d=$t/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  if [ -d "$d/res" ]; then
    # aapt v1 does not know <id name="x"/> in values.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

# Debian's framework-res is API 29: a tiny package "android" adds the two newer attributes the
# resources use, with their real ids.
cat > "$t/android/AndroidManifest.xml" <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
EOF
cat > "$t/android/res/values/attrs.xml" <<'EOF'
<resources>
  <attr name="dataExtractionRules" format="reference"/>
  <attr name="lStar" format="float"/>
  <public type="attr" name="dataExtractionRules" id="0x0101063e"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M "$t/android/AndroidManifest.xml" -S "$t/android/res" -F "$t/android.apk"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$t/android.apk" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/r" -F "$t/resources.ap_" 2>&1 | grep -v 'beyond type entryCount' || true
[ -f "$t/resources.ap_" ]

# The app's own R is the committed one.
find "$t/r" -name R.java ! -path '*/fi/zensavio/portti/*' -print0 | xargs -0 javac -nowarn -d "$t/classes"

cat > "$t/classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=fi.zensavio.portti
EOF
