#!/bin/bash
# Compiles the app's and the AARs' resources with aapt, writes R for every package, and puts the AARs' classes on the class path.
set -e
t=target; mkdir -p $t/generated-sources/r $t/classes
res=(-S src/main/res); pk=()
for a in $t/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; unzip -q -o $a -d $d
  [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $t/classes
  if [ -d $d/res ]; then
    res+=(-S $d/res)
    find $d/res -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
  fi
  pk+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
pk+=(com.syrevan.epubtest vn.obvato.android)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$(IFS=:; echo "${pk[*]}")"
# The project keeps its own com.vellaza.android.Manifest.
rm -f $t/generated-sources/r/com/vellaza/android/Manifest.java
