#!/usr/bin/env bash
# Run by the build (mvn generate-sources): installs Capacitor from npm, unpacks the AARs that Maven
# copied to target/aar (their classes into target/classes) and links the app's, Capacitor's and the
# AARs' resources with Debian's aapt into target/app.apk, with the R classes of Capacitor and the
# libraries. The app's own R is the committed src/main/java/br/com/sr14/appvisita/R.java.
set -e
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm ci
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res)
pacotes=com.getcapacitor.android
for aar in target/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes
  pacotes+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -d "$d/res" ] || continue
  # aapt v1 knows <item type="id" name=…> but not the <id name=…> tag of newer AARs.
  grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
  res+=(-S "$d/res")
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -A $cap/assets -I /usr/share/android-framework-res/framework-res.apk -F target/app.apk \
  -J target/generated-sources/r --custom-package com.getcapacitor.android --extra-packages "$pacotes"
