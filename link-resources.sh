#!/bin/bash
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies put in target/aar, puts
# their classes on the class path, links their resources and the app's with aapt2, writes the R
# classes, and tells Robolectric where the linked resources and the manifest are.
set -e
t=target
rm -rf $t/flat && mkdir -p $t/flat $t/classes $t/test-classes/com/android/tools
for f in $t/aar/*.aar; do
  d=${f%.aar} && rm -rf $d && unzip -q $f -d $d
  # The test libraries' classes go to the test class path only.
  case $d in */monitor-*|*/espresso-*) out=test-classes ;; *) out=classes ;; esac
  unzip -qo $d/classes.jar -d $t/$out
  [ -d $d/res ] && aapt2 compile --dir $d/res -o $t/flat/$(basename $d).zip && overlays+=" -R $t/flat/$(basename $d).zip"
  [ -s $d/R.txt ] && packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
aapt2 compile --dir src/main/res -o $t/flat/app.zip
aapt2 link -o $t/resources.apk -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --auto-add-overlay $overlays -R $t/flat/app.zip \
  --java $t/generated-sources/r --extra-packages ${packages#:}
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/$t/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.velvanix.headsetindicator
END
