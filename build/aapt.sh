#!/usr/bin/env bash
# Resource step: unpacks each AAR that maven-dependency-plugin copied (its classes go to target/classes, so that
# javac and the tests see them), then Debian's aapt makes the R classes of the app, the client
# library and each AAR, and packages resources, assets and the manifest into the apk that
# Robolectric reads.
set -euo pipefail
target=$1; framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/classes" "$target/aar"
res=(-S "$root/src/main/res")
pkgs=ee.talrolor.smartid
for f in "$target"/aar-files/*.aar; do
  dir=$target/aar/$(basename "$f" .aar)
  if [ ! -d "$dir" ]; then
    unzip -qo "$f" -d "$dir"
    [ -f "$dir/classes.jar" ] && { unzip -qqo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null || true; }
    # aapt1 knows <item type="id"> but not the short <id> tag of newer AARs
    [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  fi
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=":$pkg"
done
assets=$root/src/main/assets
[ -d "$assets" ] || assets=$target/assets
mkdir -p "$assets"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -I "$framework" "${res[@]}" \
  -A "$assets" --extra-packages "$pkgs" -J "$gen" -F "$target/resources.ap_"
