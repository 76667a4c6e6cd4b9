#!/usr/bin/env bash
# Unpacks the AndroidX AARs (classes into the class folders, resources for aapt), then lets
# Debian's aapt (v1) build the resource package and the R classes of the app's libraries.
# Usage: build/android.sh <target dir> <maven local repository>
set -euo pipefail
T=$1
REPO=$2
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unpack() { # <folder of copied AARs> <unpack folder> <class folder>
  mkdir -p "$2" "$3"
  for aar in "$1"/*/*.aar; do
    [ -e "$aar" ] || continue
    dir="$2/$(basename "$aar" .aar)"
    [ -d "$dir" ] && continue
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && { unzip -qo "$jar" -d "$3" || [ $? -eq 11 ]; }
    done
    if [ -d "$dir/res" ]; then
      # aapt v1 knows neither <id name=".."/> in values nor android:lStar (API 31).
      find "$dir/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' \
        -e 's#android:lStar="[^"]*"##g'
    fi
  done
}
unpack "$T/aars/main" "$T/aar/main" "$T/classes"
unpack "$T/aars/test" "$T/aar/test" "$T/test-classes"

res_args=(-S src/main/res)
extra=()
for dir in "$T"/aar/main/*; do
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf "$T/gen"
mkdir -p "$T/gen"
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" "${res_args[@]}" \
  --extra-packages "$(IFS=:; echo "${extra[*]}")" -m -J "$T/gen" -F "$T/res.ap_"
# The app's own R.java lives in src/main/java; res/values/public.xml pins its ids.
rm -f "$T/gen/com/example/R.java"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_resource_apk=$(realpath "$T/res.ap_")
android_custom_package=com.example
PROPS
