#!/bin/sh
# Resource step of the build (run by Maven in generate-sources): unpacks each AAR that Maven
# copied to target/aars, puts its classes in target/classes, runs Debian's aapt over the app's and
# the libraries' resources (R and target/resources.ap_), and tells Robolectric where they are.
set -e
T=target
X=$T/aars/unpacked
rm -rf $X
mkdir -p $X $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
RES=""
PKGS=""
for aar in $T/aars/*.aar; do
    d=$X/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*'; fi
    if [ -d "$d/res" ]; then RES="$RES -S $d/res"; fi
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
    -S src/main/res $RES -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(echo "$PKGS" | cut -c2-)" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=de.bellerio.dsbreminder
PROPS
