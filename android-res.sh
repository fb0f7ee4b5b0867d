#!/usr/bin/env bash
# Run by Maven (generate-sources) after the AARs are copied to target/aar. Maven puts no AAR on a
# class path, so each one's classes.jar (and libs/*.jar) is expanded into target/classes, where
# kotlinc, javac and surefire all see it. Debian's aapt then links the app's res with the
# libraries' res: it writes the R classes that the libraries' code reads, and the resource APK
# that Robolectric loads through com/android/tools/test_config.properties.
set -euo pipefail
shopt -s nullglob
t=target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=()
for aar in "$t"/aar/*.aar; do
  d="$t/aar-x/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    unzip -q -o "$jar" -d "$t/classes"
  done
  [ -d "$d/res" ] || continue
  # aapt 10 knows no <id/> tag, no qualifiers past v30 and no android:lStar.
  rm -rf "$d"/res/*-v3[1-9] "$d"/res/*-v3[1-9]-* "$d"/res/*-v[4-9][0-9]*
  find "$d/res" -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
  res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.core.splashscreen:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate \
  -J "$t/generated-sources/r" -F "$t/resources.apk"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=com.Meltanor
PROPS
