#!/bin/bash
# Makes R.java and resources.ap_ with Debian's aapt (v1): the app's res first, then every
# exploded library AAR's res, with the manifest package of each library that has resources.
set -e
base="$1"; aars="$2"; rdir="$3"; apk="$4"; framework="$5"
res=(-S "$base/src/main/res")
pkgs=()
for lib in "$aars"/*/; do
  [ -d "$lib/res" ] && res+=(-S "$lib/res")
  if [ -s "$lib/R.txt" ]; then
    pkgs+=("$(grep -o 'package="[^"]*"' "$lib/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
log=$(mktemp)
if ! aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
    -I "$framework" --extra-packages "$extra" -J "$rdir" -F "$apk" >"$log" 2>&1; then
  cat "$log"; rm -f "$log"; exit 1
fi
rm -f "$log"
