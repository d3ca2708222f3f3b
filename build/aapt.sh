#!/usr/bin/env bash
# Unpacks the AAR dependencies, puts their classes on the class path and links all resources with Debian's aapt.
# $1 = the build directory (target by default).
set -euo pipefail
t=${1:-target}; cd "$t/aar"; find . -mindepth 1 -maxdepth 1 -type d -exec rm -rf {} +
for f in *.aar; do rm -rf "${f%.aar}"; unzip -qo "$f" -d "${f%.aar}"; unzip -qo "${f%.aar}/classes.jar" -d ../classes -x 'META-INF/*'; done
cd - >/dev/null
grep -rl '<id name' $t/aar/*/res | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
res=(); pk=()
for d in $t/aar/*/; do [ -d "$d/res" ] || continue; res+=(-S "$d/res"); pk+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" $( [ -d src/main/assets ] && echo -A src/main/assets ) \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pk[*]}")" -F $t/resources.ap_
