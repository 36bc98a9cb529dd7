#!/bin/sh
# Enlaza los recursos de la app y de los AAR con aapt2, genera y compila R, y le dice a Robolectric
# dónde están el APK de recursos y el manifiesto. Maven lo llama en generate-sources.
set -e
t=$PWD/target fw=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aar $t/flat $t/r && mkdir -p $t/flat $t/classes $t/test-classes/com/android/tools
# Las clases de cada AAR van a las clases de la app (o de las pruebas, si el AAR es solo de pruebas)
for a in $t/deps/*/*.aar; do
  n=$(basename $a .aar) d=$t/aar/$n c=$t/classes
  case $a in */test/*) c=$t/test-classes ;; esac
  mkdir -p $d && (cd $d && jar xf $a)
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && (cd $c && jar xf $j); done
  [ -d $d/res ] && aapt2 compile --dir $d/res -o $t/flat/$n.zip && libs="$libs -R $t/flat/$n.zip"
  [ -s $d/R.txt ] && pkgs="$pkgs --extra-packages $(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt2 compile --dir stubs/lstar/res -o $t/flat/lstar.zip
aapt2 link -x --manifest stubs/lstar/AndroidManifest.xml $t/flat/lstar.zip -o $t/lstar.apk
aapt2 compile --dir src/main/res -o $t/flat/app.zip
aapt2 link -o $t/app.apk --manifest src/main/AndroidManifest.xml -I $fw -I $t/lstar.apk \
  --auto-add-overlay $libs -R $t/flat/app.zip --java $t/r $pkgs
javac -nowarn -d $t/classes $(find $t/r -name '*.java')
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' $t/app.apk $PWD/src/main/AndroidManifest.xml \
  > $t/test-classes/com/android/tools/test_config.properties
