#!/usr/bin/env bash
# Puts the classes of every AAR on the class path (target/classes, or target/test-classes for
# Robolectric's own androidx.test AARs) and makes R and the compiled resources with Debian's aapt.
# Usage: build/android-resources.sh <build directory>
set -euo pipefail
T="$1"
BASE="$(cd "$(dirname "$0")/.." && pwd)"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes" "$T/aar-res" "$T/generated-sources/r"

res_args=()
packages="com.zenvebex.proximity"
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  out="$T/aar-res/$name"
  case "$name" in androidx.test*) dest="$T/test-classes" ;; *) dest="$T/classes" ;; esac
  if [[ ! -d "$out" || "$aar" -nt "$out" ]]; then
    rm -rf "$out"; mkdir -p "$out"
    unzip -o -q "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$out" 2>/dev/null || true
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do
      [[ -f "$jar" ]] || continue
      # An empty classes.jar (support-v4) makes unzip exit 11.
      unzip -o -q "$jar" -d "$dest" || [[ $? -eq 11 ]]
    done
  fi
  [[ "$dest" == "$T/classes" ]] || continue
  if [[ -d "$out/res" ]] && [[ -n "$(ls -A "$out/res")" ]]; then
    res_args+=(-S "$out/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)
    [[ -n "$pkg" ]] && packages="$packages:$pkg"
  fi
done

assets=()
[[ -d "$BASE/src/main/assets" ]] && assets=(-A "$BASE/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
  -S "$BASE/src/main/res" "${res_args[@]}" "${assets[@]}" \
  --extra-packages "$packages" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
