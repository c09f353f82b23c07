#!/bin/sh
# Run by the build from target/: unpacks every AAR that Maven copied to aar/, puts the classes of
# its classes.jar (and libs/) into classes/, and has aapt package the app's manifest, res and
# assets with the libraries' res into app.ap_, writing their R classes to gen/ (the app's own R.java
# stays in src/main/java).
set -e
base=$1
rm -rf aar/x gen && mkdir -p aar/x gen classes
res="" packages=""
for a in aar/*.aar; do
    d=aar/x/$(basename "$a" .aar)
    mkdir -p "$d" && unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d classes; done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # Debian's aapt knows no <id name=""/> tag.
        find "$d/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item name="\1" type="id"\/>/g' {} +
        res="$res -S $d/res"
    fi
    if [ -s "$d/R.txt" ]; then
        p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
        packages="$packages${packages:+:}$p"
    fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res \
    -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
    ${packages:+--extra-packages $packages} -J gen -F app.ap_
rm gen/kg/oppa/scan/R.java
