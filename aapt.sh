#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, process-sources): unpacks the AARs that
# maven-dependency-plugin copied to target/aar, puts their classes into target/classes and compiles
# their resources with the app's own in one aapt run. That gives target/app.ap_ (the resource package
# Robolectric loads) and an R class, with the same ids, for the app and for every library package.
set -euo pipefail
t=target
res=() pkgs=()
mkdir -p $t/classes $t/r
for aar in $t/aar/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    rm -rf "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
    done
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    [ -d "$d/res" ] || continue
    # aapt v1 knows neither aapt2's <id name="x"/> nor android:lStar (API 31, newer than its framework).
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's/<id name=/<item type="id" name=/g' -e 's/"android:lStar"/"lStar"/g' {} +
    res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F $t/app.ap_ -J $t/r \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# androidx.core reads the styleable index under its API 31 name too.
find $t/r -name R.java -exec sed -i \
    's/\( *\)public static final int ColorStateListItem_lStar = \(.*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' {} +
javac -nowarn -encoding UTF-8 -d $t/classes $(find $t/r -name R.java)
