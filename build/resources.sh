#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that the dependency plugin copied, puts their
# classes on the class path, and runs Debian's aapt over the app's, Capacitor's and the AARs'
# resources. Writes target/resources.ap_ (the resource apk, with the assets, that Robolectric reads)
# and the libraries' R classes. Usage: build/resources.sh <capacitor src/main>
set -euo pipefail
cap=$1
t=target
x=$t/aars/unpacked
rm -rf "$x" "$t/generated-sources/r" "$t/assets"
mkdir -p "$x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/assets"
res=()
pkgs=()
for aar in "$t"/aars/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$x/$name
    unzip -qo "$aar" -d "$dir"
    # AARs that only the tests bring (androidx.test:monitor) go on the test class path alone.
    out=$t/test-classes
    [ -e "$t/aars/main/$name.aar" ] && out=$t/classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    [ "$out" = "$t/classes" ] || continue
    if [ -d "$dir/res" ]; then
        # aapt v1 does not know aapt2's short <id name="x"/>.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec \
            sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
    fi
    pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # Its R class is the first commit's src/main/java/androidx/coordinatorlayout/R.java.
    [ "$pkg" = androidx.coordinatorlayout ] || pkgs+=("$pkg")
done

# API 29's framework lacks android:lStar, which core's colour lists use: a tiny package "android"
# declares it at its real id.
stub=$t/lstar
mkdir -p "$stub/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' \
    > "$stub/AndroidManifest.xml"
cat > "$stub/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$stub/AndroidManifest.xml" -S "$stub/res" -F "$stub/android.apk" 2>/dev/null

cp -r "$cap"/assets/. src/main/assets/. "$t/assets/"
# The app's R (style.tablesync.map.R) is the first commit's, so aapt writes its own to a package
# that nobody uses. The stub's attribute lies beyond API 29's attr count: aapt warns of it at
# every use, and those warnings are dropped.
{ aapt package -f -m --auto-add-overlay --no-version-vectors --max-res-version 29 \
    -M src/main/AndroidManifest.xml -S src/main/res -S "$cap/res" "${res[@]}" -A "$t/assets" \
    -I /usr/share/android-framework-res/framework-res.apk -I "$stub/android.apk" \
    -J "$t/generated-sources/r" --custom-package style.tablesync.unused \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}"):com.getcapacitor.android" \
    -F "$t/resources.ap_" 2>&1 1>&3 | { grep -v 'beyond type entryCount' || true; } >&2; } 3>&1
echo "android_resource_apk=$PWD/$t/resources.ap_" \
    > "$t/test-classes/com/android/tools/test_config.properties"
