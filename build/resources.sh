#!/bin/sh
# Unpacks the AARs that Maven copied to target/aarfiles (their classes go to target/classes),
# then lets Debian's aapt build R (for the app's packages and every AAR's) and target/app.ap_.
set -e
T=target
mkdir -p $T/aar $T/classes $T/generated-sources/r
RES=""
PKGS="app.checklist.core:app.checklist.main:app"
for f in $T/aarfiles/*.aar; do
  n=$(basename "$f" .aar)
  d=$T/aar/$n
  if [ ! -d "$d" ]; then
    mkdir -p "$d"
    (cd "$d" && jar xf "../../../$f")
    if [ -f "$d/classes.jar" ]; then (cd $T/classes && jar xf "../aar/$n/classes.jar"); fi
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && (cd $T/classes && jar xf "../../$j"); done
    rm -rf $T/classes/META-INF/*.kotlin_module
  fi
  [ -d "$d/res" ] && RES="$RES -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && PKGS="$PKGS:$p"
done
ASSETS=""
[ -d src/main/assets ] && ASSETS="-A src/main/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES $ASSETS \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/app.ap_ --extra-packages "$PKGS"
