#!/usr/bin/env bash
# Does for Maven what Android's Gradle plugin does: puts the AARs' classes on the class path (unpacked
# into target/classes, test-only ones into target/test-classes), links the app's, Capacitor's and the
# AARs' resources and assets into target/app.apk with Debian's aapt, writes the libraries' R classes,
# and tells Robolectric where the apk and manifest are. Run by pom.xml; $1 is Capacitor's src/main.
set -euo pipefail
cap="$1"
t=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/aars" "$t/classes" "$t/test-classes/com/android/tools" "$t/assets" "$t/generated-sources/r"

main=" $(tr ':' ' ' < "$t/aars-main.txt") "
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for aar in $(tr ':' ' ' < "$t/aars-test.txt"); do
  dir="$t/aars/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ]; then
    unzip -q -o "$aar" -d "$dir"
    # aapt v1 reads no <id name=".."/> tag
    find "$dir" -path '*/res/values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g' {} +
  fi
  case "$main" in *" $aar "*) classes="$t/classes" ;; *) classes="$t/test-classes" ;; esac
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
  done
  rm -f "$classes/module-info.class"
  if [ "$classes" = "$t/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done

cp -r "$cap/assets/." "$t/assets/"
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${res[@]}" \
  -A "$t/assets" -m -J "$t/generated-sources/r" --extra-packages "$packages" -F "$t/app.apk"
# The app's own R.java is committed, its ids pinned by res/values/public.xml.
rm -f "$t/generated-sources/r/com/jalvevex/app/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.apk
android_custom_package=com.jalvevex.app
EOF
