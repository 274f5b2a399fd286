#!/usr/bin/env bash
# Unpacks the AndroidX AARs onto the class paths and links the app's resources with aapt2
# against Debian's framework-res.apk. Called by Maven (antrun) in generate-sources.
set -euo pipefail
target="$1"; apk="$2"
base="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$target/classes" "$target/test-classes" "$target/res-zips" "$target/generated-sources/r"
libs=(); packages=()
for kind in main test; do
  for aar in "$target/aars/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    dir="${aar%.aar}"
    rm -rf "$dir"; unzip -q -o "$aar" -d "$dir"
    out="$target/classes"; [ "$kind" = test ] && out="$target/test-classes"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
    if [ "$kind" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      zip="$target/res-zips/$(basename "$dir").zip"
      aapt2 compile --dir "$dir/res" -o "$zip"
      libs+=(-R "$zip")
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
      # androidx.cardview's R.java is part of the sources, with its ids pinned by res/values/public.xml.
      [ "$pkg" != androidx.cardview ] && packages+=("$pkg")
    fi
  done
done
aapt2 compile --dir "$base/src/main/res" -o "$target/res-zips/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link --auto-add-overlay --manifest "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${libs[@]}" -R "$target/res-zips/app.zip" \
  --java "$target/generated-sources/r" --extra-packages "$extra" -o "$apk"
