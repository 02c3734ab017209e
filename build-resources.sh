#!/usr/bin/env bash
# Run by pom.xml at generate-sources, after the dependency plugin has copied the AARs. Maven
# puts no AAR on a class path, so their classes are unpacked into target/classes (the app's) and
# target/test-classes (test-only ones). Debian's aapt then makes the AARs' library R classes and
# packs the manifest, res/ and assets into target/resources.ap_, the APK that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
t=target
res=()
packages=()
for kind in main test; do
    out=$t/classes
    [ $kind = test ] && out=$t/test-classes
    mkdir -p $out
    for aar in $t/aars/$kind/*.aar; do
        dir=$t/aars/unpacked/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d $out; fi
        if [ $kind = main ] && [ -d "$dir/res" ]; then
            # aapt 1 knows neither aapt2's <id name=".."/> nor the API 31 attribute android:lStar.
            find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i \
                -e 's/<id name=/<item type="id" name=/g' -e '/name="android:lStar"/d' {} +
            res+=(-S "$dir/res")
            packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
        fi
    done
done
rm -rf $t/r
mkdir -p $t/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets \
    -F $t/resources.ap_ -J $t/r
# The committed R.java stays the app's R.
rm $t/r/com/priralio/yangchentuner/R.java
javac -nowarn -d $t/classes $(find $t/r -name R.java)
