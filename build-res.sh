#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that dependency:copy-dependencies put in
# target/aars (classes into target/classes, test AARs into target/test-classes), fetches the
# bundled player libraries, and compiles manifest, resources and assets with Debian's aapt into
# target/app-res.apk, which Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar-res" "$T/assets" "$T/generated-sources/r"

unpack() { # aar, destination of its classes
  local name; name=$(basename "$1" .aar)
  local dir="$T/aar-res/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$1" 'classes.jar' 'res/*' -d "$dir" 2>/dev/null || true
  fi
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$2" >/dev/null 2>&1
  return 0
}
for a in "$T"/aars/*.aar; do unpack "$a" "$T/classes"; done
for a in "$T"/test-aars/*.aar; do [ -e "$a" ] && unpack "$a" "$T/test-classes"; done

# androidx.core uses android:lStar (API 31), which the framework-res here lacks.
find "$T"/aar-res/core-1*/res -name '*.xml' -exec sed -i '/android:lStar/d' {} +

# Player libraries, answered by PlayerCache for their CDN addresses; taken from npm, never committed.
cp -r src/main/assets/. "$T/assets/"
fetch() { # package@version, file in its dist/
  [ -f "$T/assets/$2" ] && return 0
  local tmp; tmp=$(mktemp -d)
  (cd "$tmp" && npm pack -q "$1" >/dev/null && tar xzf ./*.tgz package/dist/"$2")
  cp "$tmp/package/dist/$2" "$T/assets/$2"; rm -rf "$tmp"
}
fetch hls.js@1.5.15 hls.min.js
fetch mpegts.js@1.7.3 mpegts.js

res() { echo "-S $T/aar-res/$(basename "$(ls -d "$T"/aar-res/"$1"-[0-9]*)")/res"; }
# shellcheck disable=SC2046
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
  $(res media3-ui) $(res media3-exoplayer) $(res libvlc-all) $(res core) $(res customview-poolingcontainer) \
  -A "$T/assets" -I "$FW" -F "$T/app-res.apk" -J "$T/generated-sources/r" \
  --custom-package androidx.media3.ui \
  --extra-packages androidx.media3.exoplayer:org.videolan:androidx.core:androidx.customview.poolingcontainer

echo "android_resource_apk=$T/app-res.apk" > "$T/test-classes/com/android/tools/test_config.properties"
