#!/usr/bin/env bash
# Build step (maven generate-sources): puts the AndroidX/Material AARs' classes on the class paths,
# links the app's and the libraries' resources with Debian's aapt into target/resources.ap_ and R,
# and tells Robolectric where they are (com/android/tools/test_config.properties).
set -euo pipefail
T=$PWD/target
GEN=$T/generated-sources/aapt
rm -rf "$T/aar/x" "$GEN"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$GEN" "$T/aar/x"
mat=() first=() middle=() last=() pkgs=()
for kind in main test; do
    dest=$T/classes; [ "$kind" = test ] && dest=$T/test-classes
    for aar in "$T/aar/$kind"/*.aar; do
        name=$(basename "$aar" .aar); d=$T/aar/x/$name
        unzip -qo "$aar" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$dest" -x 'META-INF/*'
        for jar in "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$dest" -x 'META-INF/*'; done
        [ "$kind" = main ] && [ -d "$d/res" ] || continue
        # aapt v1 knows no <id name="x"/> shorthand.
        { grep -rlE '<id name=' "$d/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
        case "$name" in
            material-*) mat+=(-S "$d/res") ;;
            appcompat-*) first+=(-S "$d/res") ;;
            core-1*) last+=(-S "$d/res") ;;
            *) middle+=(-S "$d/res") ;;
        esac
    done
done
(cd "$T/framework" && rm -f ../framework.apk && zip -q -0 ../framework.apk resources.arsc AndroidManifest.xml)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
    "${mat[@]}" "${first[@]}" "${middle[@]}" "${last[@]}" -I "$T/framework.apk" -J "$GEN" -F "$T/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -encoding UTF-8 --release 17 -d "$T/classes" $(find "$GEN" -name '*.java')
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=gr.selredex.mobile
PROPS
