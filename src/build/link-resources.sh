#!/usr/bin/env bash
# Android build step for Maven (pom.xml, generate-sources), run from the project's root.
# Maven puts no AAR on a class path, so this unpacks the AARs that maven-dependency-plugin copied
# (target/aar-main, target/aar-test) onto the class path, links their res/ and the app's with
# Debian's aapt2 into target/resources.ap_ at the ids of src/main/java/com/galvitia/boss/R.java,
# writes the libraries' R classes and tells Robolectric where the linked resources are.
set -euo pipefail
t=$PWD/target
rm -rf "$t/aar" "$t/res-flat" "$t/generated-sources/aapt"
mkdir -p "$t/aar" "$t/res-flat" "$t/generated-sources/aapt" "$t/classes" "$t/test-classes/com/android/tools"

overlays=() packages=()
for scope in main test; do
  classes=$t/classes
  [ "$scope" = test ] && classes=$t/test-classes
  for aar in "$t/aar-$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$t/aar/$name"
    for jar in "$t/aar/$name"/classes.jar "$t/aar/$name"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    [ "$scope" = main ] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$t/aar/$name/AndroidManifest.xml")")
    if [ -d "$t/aar/$name/res" ]; then
      aapt2 compile --dir "$t/aar/$name/res" -o "$t/res-flat/$name.zip"
      overlays+=(-R "$t/res-flat/$name.zip")
    fi
  done
done

# Lists an R class's ids, one "com.galvitia.boss:TYPE/NAME = 0x…" line per field, as aapt2's
# --stable-ids reads them; style names have '.' where the field has '_'.
ids() {
  awk '/static final class/ { type = $5 }
       match($0, /int [A-Za-z0-9_]+ ?= ?0x[0-9a-f]+/) {
         split(substr($0, RSTART + 4, RLENGTH - 4), field, / ?= ?/); name = field[1]
         if (type == "style") gsub("_", ".", name)
         print "com.galvitia.boss:" type "/" name " = " field[2] }' "$1"
}
ids src/main/java/com/galvitia/boss/R.java > "$t/stable-ids.txt"

aapt2 compile --dir src/main/res -o "$t/res-flat/app.zip"
aapt2 link -o "$t/resources.ap_" -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --auto-add-overlay "${overlays[@]}" -R "$t/res-flat/app.zip" \
  --stable-ids "$t/stable-ids.txt" --java "$t/generated-sources/aapt" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

# The app keeps its own R class, so every resource it links must carry R.java's id; aapt2's R class
# of the app shows the linked ids and is not compiled.
linked=$t/generated-sources/aapt/com/galvitia/boss/R.java
ids "$linked" > "$t/linked-ids.txt"
moved=$(grep -Fxvf "$t/linked-ids.txt" "$t/stable-ids.txt" | cut -d' ' -f1 \
  | grep -Fxf <(cut -d' ' -f1 "$t/linked-ids.txt") || true)
if [ -n "$moved" ]; then
  echo "link-resources: not linked at their ids in R.java: $moved" >&2
  exit 1
fi
rm "$linked"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.galvitia.boss
PROPERTIES
