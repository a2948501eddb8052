#!/usr/bin/env bash
# Unpacks each AAR of target/aar: classes.jar and libs/*.jar into target/classes, res/ into
# target/aar-res/<aar>/res, and writes the aapt arguments (-S dirs, --extra-packages) to
# target/aapt-args.txt.
set -euo pipefail
target=$1
cd "$target"
rm -rf aar-res aar-tmp && mkdir -p classes aar-res aar-tmp
args=""
packages=""
for aar in aar/*.aar; do
  name=$(basename "$aar" .aar)
  tmp=aar-tmp/$name
  mkdir -p "$tmp" && unzip -q -o "$aar" -d "$tmp"
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d classes
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages="$packages${packages:+:}$pkg"
  # androidx 1.0 (brought by play services and firebase) repeats the support library's resources
  # under the same names: aapt takes the support library's alone.
  if [[ $name != androidx.* ]] && [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
    mv "$tmp/res" "aar-res/$name"
    args="$args -S $target/aar-res/$name"
  fi
done
rm -rf aar-tmp
packages=$(echo "$packages" | tr : "\n" | sort -u | paste -sd:)
echo "$args --extra-packages $packages" > aapt-args.txt
