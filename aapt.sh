# Unpacks the AARs' classes onto the class paths and compiles the app's resources with Debian's aapt.
# $1 = build folder (AARs already copied to $1/aar and $1/aar-test), $2 = project folder
T=$1; B=$2
cd $T || exit 1
for f in aar/*.aar aar-test/*.aar; do
  x=aar/x/$(basename $f); o=classes; case $f in aar-test/*) [ -f aar/$(basename $f) ] && continue; o=test-classes;; esac
  mkdir -p $x $o && unzip -o -q $f -d $x || exit 1
  for j in $x/classes.jar $x/libs/*.jar; do [ -f $j ] && unzip -o -q $j -d $o -x META-INF/MANIFEST.MF; done
done
rm -rf libres; mkdir -p libres generated-sources/r test-classes/com/android/tools
S=""; P=""
for d in aar/x/*; do
  [ -f aar/$(basename $d) ] || continue
  if [ -d $d/res ]; then n=$(basename $d); cp -r $d/res libres/$n; S="$S -S libres/$n"; fi
  pk=$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2); [ -n "$pk" ] && P="$P:$pk"
done
# Two fixes that aapt 1 needs in the AARs' values
find libres -path "*values*" -name "*.xml" -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; s#<attr name="android:lStar"\s*/>##g' {} +
aapt package -f -m --auto-add-overlay -M $B/src/main/AndroidManifest.xml -S $B/src/main/res $S -A $B/src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r --extra-packages ${P#:} -F resources.ap_ || exit 1
cat > test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$B/src/main/assets
android_custom_package=com.dortalin.nasosanshare
P
