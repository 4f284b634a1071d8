# Build step (run by pom.xml): unpacks the AARs, puts their classes on the class path and links every
# resource with Debian's aapt into target/resources.ap_, which Robolectric reads.
set -e
C=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/x target/gen && mkdir -p target/x target/gen target/classes/com/android/tools
S=""; P=""
for a in target/aar/*.aar; do
  d=target/x/$(basename $a .aar); unzip -qo $a -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d target/classes
  [ ! -d $d/res ] || { S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"; }
done
sed -i -e 's/<id name=/<item type="id" name=/' -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' target/x/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $C/res $S -A $C/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ -J target/gen \
  --custom-package com.getcapacitor.android --extra-packages "${P#:}"
echo "android_resource_apk=$PWD/target/resources.ap_" > target/classes/com/android/tools/test_config.properties
