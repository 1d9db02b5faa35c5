#!/usr/bin/env bash
# Does for Maven what the Android Gradle plugin would: unpacks the AARs' classes onto the class
# path, links the app's and the libraries' resources with aapt (R classes for the libraries; the
# app's own R.java is given), tells Robolectric where the resources are, and makes the TLS keys
# of the stand-in backend in stubs/.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/stub-tls
res=(); pkgs=()
for aar in $T/aars/test/*.aar; do
  name=$(basename "$aar" .aar); dir=$T/aar/$name
  unzip -q -o "$aar" -d "$dir"
  out=$T/test-classes; [ -e "$T/aars/main/$name.aar" ] && out=$T/classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -e "$jar" ] && unzip -q -o "$jar" -d $out; done
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    # aapt v1 knows neither android:lStar nor the <id name=""/> shorthand.
    find "$dir/res" -name '*.xml' -exec sed -i -e '/<attr name="android:lStar"\/>/d' \
      -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  -F $T/resources.ap_ --extra-packages "$extra" -A src/main/assets -S src/main/res "${res[@]}"
rm $T/generated-sources/r/ru/tellera/englishtrainer/R.java
# ColorStateListInflaterCompat reads the attribute that was dropped above under its own name.
sed -i 's/\(int ColorStateListItem_lStar\)=\([0-9]*\);/\1=\2; public static final int ColorStateListItem_android_lStar=\2;/' \
  $T/generated-sources/r/androidx/core/R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=ru.tellera.englishtrainer
PROPS
if [ ! -e $T/stub-tls/trust.p12 ]; then
  keytool -genkeypair -keystore $T/stub-tls/server.p12 -storetype PKCS12 -storepass changeit -alias stub \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=englishtrainer.example \
    -ext SAN=dns:trainer-api.example,dns:english-trainer.example,dns:updates.example,dns:englishtrainer.example
  keytool -exportcert -keystore $T/stub-tls/server.p12 -storepass changeit -alias stub -file $T/stub-tls/stub.cer
  keytool -importcert -noprompt -keystore $T/stub-tls/trust.p12 -storetype PKCS12 -storepass changeit \
    -alias stub -file $T/stub-tls/stub.cer
fi
