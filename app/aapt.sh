#!/usr/bin/env bash
# Makes R (for the app and for every library that has resources) and the resources .apk with aapt, and writes
# Robolectric's test_config.properties pointing at them.
# Arguments: the app module's target dir, the android-libs module's target dir.
set -e
target=$(cd "$1" && pwd); libs=$(cd "$2" && pwd); src=$(cd "$(dirname "$0")/../src/main" && pwd)
res_args=(); packages=com.facebook
for m in $(find "$libs/aar" -name AndroidManifest.xml | sort); do
  d=$(dirname "$m")
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then packages=$packages:$(grep -o 'package="[^"]*"' "$m" | cut -d'"' -f2); fi
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M "$src/AndroidManifest.xml" -S "$src/res" "${res_args[@]}" -A "$src/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  --extra-packages "$packages" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOP
android_resource_apk=$target/resources.ap_
android_merged_manifest=$src/AndroidManifest.xml
android_merged_assets=$src/assets
android_custom_package=pt.aldalor.encontrorenal2020
EOP
