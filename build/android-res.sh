#!/usr/bin/env bash
# Android resources for a Maven build: unpacks the AARs that this build's dependency tree names,
# puts their classes on the class paths (target/classes, or target/test-classes for test-only AARs),
# runs aapt (v1) over the app's res/ and the AARs' res/, and compiles the R classes it writes.
set -euo pipefail
base=${1:-$(pwd)}
t=${2:-$base/target}
aar=$t/aar
ex=$aar/exploded
out=$t/android
gen=$t/generated-sources/r
mkdir -p "$ex" "$out" "$gen" "$t/classes" "$t/test-classes"

# AARs in dependency:tree order (the order decides which resource wins), as group.artifact-version
mapfile -t order < <(grep -oE '[a-zA-Z0-9_.-]+:[a-zA-Z0-9_.-]+:aar:[^:]+:[a-z]+' "$aar/tree.txt" \
  | awk -F: '!seen[$1":"$2]++ {print $1"."$2"-"$4".aar "$5}')

res_args=()
pkgs=()
declare -A kmods=()
for entry in "${order[@]}"; do
  name=${entry% *}; scope=${entry#* }
  file=$aar/main/$name; classes=$t/classes
  if [ ! -f "$file" ]; then file=$aar/test/$name; classes=$t/test-classes; fi
  [ -f "$file" ] || { echo "missing AAR $name" >&2; exit 1; }
  dir=$ex/${name%.aar}
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$file" -d "$dir"
    if [ -d "$dir/res" ]; then
      # aapt v1 does not know some aapt2-era syntax
      find "$dir/res" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r perl -0pi -e '
        s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
        s/(<attr name="android:[A-Za-z]+")\s+format="[^"]*"/$1/g;
        s/<attr\s+format="[^"]*"\s+(name="android:[A-Za-z]+")/<attr $1/g;
        s/<attr name="android:lStar"\s*\/>/<attr name="android_lStar" format="float"\/>/g;'
      find "$dir/res" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r perl -pi -e 's/"\@id\//"\@+id\//g'
    fi
    touch "$dir/.done"
  fi
  if [ -f "$dir/classes.jar" ]; then (cd "$classes" && unzip -qo "$dir/classes.jar"); fi
  for j in "$dir"/libs/*.jar; do [ -f "$j" ] && (cd "$classes" && unzip -qo "$j"); done
  for m in "$dir"/META-INF/*.kotlin_module; do [ -f "$m" ] || continue
    k=$(basename "$m"); [ -n "${kmods[$k]:-}" ] && echo "warning: $k in ${kmods[$k]} and $name" >&2; kmods[$k]=$name; done
  if [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
      pkgs+=("$(perl -ne 'if (/package="([^"]+)"/) { print $1; exit }' "$dir/AndroidManifest.xml")")
    fi
  fi
done

# manifest and assets: the app's own, plus the AARs' assets
cp "$base/src/main/AndroidManifest.xml" "$out/AndroidManifest.xml"
rm -rf "$out/assets"; mkdir -p "$out/assets"
for d in "$ex"/*/assets; do [ -d "$d" ] && cp -r "$d"/. "$out/assets/"; done
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets"/. "$out/assets/"

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
  -M "$out/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" "${res_args[@]}" \
  -A "$out/assets" \
  -J "$gen" \
  --extra-packages "$extra" \
  --output-text-symbols "$out" \
  -F "$out/resources.ap_"

# the R classes are compiled again only when the symbols changed
sum=$(cat "$out/R.txt" <(echo "$extra") | md5sum | cut -d' ' -f1)
if [ "$(cat "$out/r.sum" 2>/dev/null)" != "$sum" ] || [ ! -f "$t/classes/com/galrevik/dahadaha/R.class" ]; then
  find "$gen" -name R.java > "$out/r-sources.txt"
  javac -J-Xmx1g -nowarn --release 8 -d "$t/classes" @"$out/r-sources.txt"
  echo "$sum" > "$out/r.sum"
fi
