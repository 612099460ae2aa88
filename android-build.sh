#!/usr/bin/env bash
# Part of the Maven build (generate-sources): unpacks the AARs that maven-dependency-plugin copied
# to target/aars, makes R and the resource apk with aapt, writes Robolectric's test_config.properties
# and compiles the native echo library for this machine. Argument: the JDK's java.home.
set -euo pipefail
java_home=$1
top=$(pwd)
t=$top/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools" "$t/native"

res=()
packages=()
for f in "$t"/aars/*.aar; do
    d=$t/aar/$(basename "$f" .aar)
    unzip -q -o "$f" -d "$d"
    # androidx.test:monitor comes with Robolectric and is needed by the tests alone.
    dest=$t/classes
    case $(basename "$f") in androidx.test.*) dest=$t/test-classes ;; esac
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -q -o "$j" -d "$dest"
    done
    if [ -d "$d/res" ]; then
        res+=(-S "$d/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" --extra-packages "$extra" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.jalmetec.hearing.aid.oreo.demo
PROPS

gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" -Istubs/aaudio \
    src/main/cpp/*.c stubs/aaudio/*.c -o "$t/native/libecho.so" -lpthread -lm
