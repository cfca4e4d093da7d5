#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpacks the AARs that copy-dependencies left in $1 into the
# class directory $2, then has aapt make R (for this project and each AAR with resources, whose
# classes read their own R) in $3 and the resource package $4 that Robolectric loads.
set -euo pipefail
aars=$1 classes=$2 r=$3 apk=$4
base=$(pwd)
res=() packages=com.galrazo
cd "$aars"
for aar in *.aar; do
  name=${aar%.aar}
  rm -rf "$name" && mkdir "$name"
  (cd "$name" && jar xf "../$aar" classes.jar res AndroidManifest.xml)
  (cd "$classes" && jar xf "$aars/$name/classes.jar")
  [ -d "$name/res" ] || continue
  # aapt2's <id name=".."/> is <item type="id" name=".."/> to aapt
  find "$name/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' {} +
  packages+=:$(grep -o 'package="[^"]*"' "$name/AndroidManifest.xml" | cut -d'"' -f2)
  if [ "$name" = react-android ]; then
    # its other resources want appcompat's: only its ids (its views' tags) are kept
    mkdir -p "$name/ids/values"
    { echo '<resources>'; grep -o '<item [^>]*type="id"[^>]*/>' "$name/res/values/values.xml"; echo '</resources>'; } \
      > "$name/ids/values/ids.xml"
    res+=(-S "$aars/$name/ids")
  else
    res+=(-S "$aars/$name/res")
  fi
done
cd "$base"
mkdir -p "$r"
aapt package -f -m --auto-add-overlay --non-constant-id --extra-packages "$packages" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$r" -F "$apk"
