#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AndroidX libraries that dependency:copy fetched onto the
# class path, links the resources with Debian's aapt and tells Robolectric where they are.
set -euo pipefail
T=$PWD/target; mkdir -p "$T/aar"

# Jars and each AAR's classes.jar (and libs/*.jar) go into the compiler's and Surefire's output folders.
unpack() {
  mkdir -p "$2"
  for f in "$T/$1"/*; do
    n=$(basename "$f"); n=${n%.*}
    case $f in
      *.jar) unzip -qo "$f" -d "$2" ;;
      *.aar)
        rm -rf "$T/aar/$n"; unzip -qo "$f" -d "$T/aar/$n"
        for j in "$T/aar/$n"/classes.jar "$T/aar/$n"/libs/*.jar; do
          if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
        done ;;
    esac
  done
}
unpack libs "$T/classes"
res=(-S src/main/res)
pkgs=()
for f in "$T"/libs/*.aar; do
  n=$(basename "$f" .aar); d=$T/aar/$n
  if [ -d "$d/res" ]; then
    # What aapt 1 and the API 29 framework cannot read.
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's/<id name=/<item type="id" name=/g' \
      -e '/android:clipToOutline|android:lStar/d' \
      -e 's#@android:dimen/system_app_widget_[a-z_]*radius#16dp#g' \
      -e 's#@android:color/system_[a-z_0-9]*#\#ff808080#g' {} +
    res+=(-S "$d/res")
  fi
  # An R class for each library with resources, unless a committed R.java stands for it.
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
    [ -f "src/main/java/${p//.//}/R.java" ] || pkgs+=("$p")
  fi
done
unpack test-libs "$T/test-classes"

mkdir -p "$T/generated-sources/r"
extra=$(IFS=:; echo "${pkgs[*]:1}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -F "$T/resources.ap_" \
  -J "$T/generated-sources/r" --custom-package "${pkgs[0]}" --extra-packages "$extra"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=org.renrotro.doot.widget
EOF
