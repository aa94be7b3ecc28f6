#!/bin/sh
# Android build step, run by Maven in generate-sources (see pom.xml): installs Capacitor from npm,
# unpacks the AARs that Maven copied into target/aar and puts their classes on the class path
# (target/classes), packages the app's, Capacitor's and the AARs' resources with Debian's aapt
# (R.java and resources.ap_), merges the assets and points Robolectric at all of them.
set -e
npm install --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
res="-S src/main/res -S $cap/res"
packages=com.getcapacitor.android
for file in target/aar/*.aar; do
  aar=${file%.aar}
  unzip -qo $file -d $aar
  for jar in $aar/classes.jar $aar/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d target/classes
  done
  if [ -d $aar/res ]; then
    # aapt v1 reads no <id name="x"/>, aapt2's shorthand
    find $aar/res -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res="$res -S $aar/res"
  fi
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $aar/AndroidManifest.xml)"
done
mkdir -p target/assets target/generated-sources/r target/test-classes/com/android/tools
cp -r $cap/assets/. src/main/assets/. target/assets/
aapt package -f --auto-add-overlay -m -J target/generated-sources/r --extra-packages $packages \
  -M src/main/AndroidManifest.xml $res -A target/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/target/assets
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=io.ionic.starter
END
