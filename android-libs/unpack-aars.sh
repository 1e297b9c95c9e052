#!/usr/bin/env bash
# Unpacks every AAR under target/aar-repo into target/aar/<group path>/<artifact>-<version>/ (res/ and the
# manifest stay there for aapt) and puts the classes of its classes.jar and libs/*.jar into target/classes.
set -e
target=$1
cd "$target"
[ aar/.done -nt aar-repo ] && [ -d classes/android ] && exit 0
rm -rf aar && mkdir -p aar classes
find aar-repo -name '*.aar' | sort | while read -r f; do
  d=aar/${f#aar-repo/}; d=${d%.aar}
  mkdir -p "$d" && unzip -q -o "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qq -o "$j" -d classes -x "META-INF/*" || [ $? = 11 ]; fi
  done
done
touch aar/.done
