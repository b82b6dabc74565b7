#!/usr/bin/env bash
# Bereitet die AARs für den Maven-Bau vor (ausgeführt in generate-sources):
# packt jede AAR aus target/aar aus, legt ihre Klassen nach target/classes,
# richtet ihre Ressourcen für Debians aapt her und erzeugt mit aapt die R-Klassen
# samt der Ressourcen-APK, die Robolectric liest.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rahmen=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-aus" "$t/generated-sources/r"
mkdir -p "$t/aar-aus" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
quellen=(-S src/main/res)
pakete=()
for aar in "$t"/aar/*.aar; do
  d="$t/aar-aus/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$t/classes"
  done
  paket=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$paket" ] && pakete+=("$paket")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # Debians aapt und sein framework-res (API 29) kennen weder <id name=…/> noch android:lStar.
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#[[:space:]]android:lStar="[^"]*"##g' \
      -e '/<item name="android:lStar">/d' -e '/<attr name="android:lStar"/d' {} +
    quellen+=(-S "$d/res")
  fi
done
rm -f "$t"/classes/META-INF/*.SF "$t"/classes/META-INF/*.RSA "$t"/classes/META-INF/*.DSA
# framework-res (API 29) kennt android:dataExtractionRules (API 31) nicht: aapt bekommt das Manifest ohne.
mkdir -p "$t/aapt"
sed '/android:dataExtractionRules=/d' src/main/AndroidManifest.xml > "$t/aapt/AndroidManifest.xml"
extra=$(printf '%s\n' "${pakete[@]}" | sort -u | grep -v '^de\.mireria\.musik$' | paste -sd:)
aapt package -f -m --non-constant-id -J "$t/generated-sources/r" -M "$t/aapt/AndroidManifest.xml" \
  "${quellen[@]}" --auto-add-overlay --extra-packages "$extra" -I "$rahmen" -F "$t/musik.ap_"
# Das R der App steht in src/main/java (mit denselben Kennungen, s. res/values/public.xml).
rm -f "$t/generated-sources/r/de/mireria/musik/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<KONF
android_resource_apk=$PWD/$t/musik.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=de.mireria.musik
KONF
