#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpack those that copy-dependencies left in target/aar
# (classes into target/classes, Robolectric's androidx.test ones into target/test-classes),
# then let Debian's aapt make R and target/resources.ap_ from our res and the AARs' res.
set -euo pipefail
cd "$(dirname "$0")/target"
res=(-S ../src/main/res)
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  case "$aar" in aar/androidx.test.*) out=test-classes ;; *) out=classes ;; esac
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d "$out"
  [ ! -d "$dir/res" ] || res+=(-S "$dir/res")
done
rm -rf r && mkdir r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages android.support.v7.appcompat:android.support.coordinatorlayout:android.support.compat \
  -J r -F resources.ap_
javac -d classes $(find r -name R.java)
