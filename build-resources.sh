#!/usr/bin/env bash
# Run by Maven in target/: unpacks the AARs' classes (test-only ones into test-classes), compiles
# the app's and the AARs' resources with aapt into R.java and app.ap_, and points Robolectric at
# app.ap_. The one argument is the project's folder.
set -e
rm -rf aar-x && mkdir aar-x
res='' pkgs=''
for a in aar/*.aar; do
  n=$(basename "$a" .aar)
  unzip -qo "$a" -d "aar-x/$n"
  case $n in androidx.test*) out=test-classes ;; *) out=classes ;; esac
  for j in "aar-x/$n/classes.jar" "aar-x/$n"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$out" -x 'META-INF/*'; fi
  done
  if [ -d "aar-x/$n/res" ]; then res="$res -S aar-x/$n/res"; fi
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar-x/$n/AndroidManifest.xml" | head -n 1)"
done
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M "$1/src/main/AndroidManifest.xml" -S "$1/src/main/res" $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" \
  -J generated-sources/r -F app.ap_
echo "android_resource_apk=$PWD/app.ap_" > test-classes/com/android/tools/test_config.properties
