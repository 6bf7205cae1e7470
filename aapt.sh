#!/bin/bash
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied the AARs to target/aar/<artifactId>.aar
set -euo pipefail
cd "$(dirname "$0")"
T=target GEN=target/generated-sources/aapt
rm -rf "$GEN"; mkdir -p "$GEN" "$T/classes" "$T/test-classes/com/android/tools"
# Test-only AARs (Robolectric's androidx.test:monitor, ...): classes only, onto the test class path.
for f in "$T"/aar-test/*.aar; do [ -f "$f" ] && unzip -qo "$f" classes.jar -d "$T/aar-test" && unzip -qo "$T/aar-test/classes.jar" -d "$T/test-classes"; done
S=() P=()
for f in "$T"/aar/*.aar; do
  d=${f%.aar}; rm -rf "$d"; unzip -qo "$f" -d "$d"
  # AAR code goes where javac, kotlinc and surefire all look: target/classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  [ -d "$d/res" ] || continue
  # aapt v1 cannot read three aapt2-isms found in these AARs (all edits are idempotent):
  #   <id name=".."/>  ->  <item type="id" name=".."/>
  #   <attr format=".." name="android:x"/> inside declare-styleable  ->  <attr name="android:x"/>
  #   forward "@id/x" in layouts  ->  "@+id/x"
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
       -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
  find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
  S+=(-S "$d/res")
  P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# App res first (highest priority); library R classes get the final ids of this one table.
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${S[@]}" --extra-packages "$(IFS=:; echo "${P[*]}")" \
  -J "$GEN" -F "$T/app.ap_"
# These two R classes are committed by hand in src/main/java: drop aapt's copies.
rm -f "$GEN/com/syraro/usb/R.java" "$GEN/androidx/fragment/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.syraro.usb
P
