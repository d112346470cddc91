#!/bin/sh
# Make AARs usable by a plain Maven build (run by maven-antrun-plugin in generate-sources):
#  - unpack each target/aar/<scope>/*.aar (copied there by maven-dependency-plugin) into its own folder
#  - classes.jar (+ libs/*.jar): compile-scope AARs -> target/classes, test-scope AARs -> target/test-classes
#  - aapt (v1): R.java for the app package AND for every AAR's package -> target/generated-sources/r,
#    and the binary resources apk target/resources.ap_ (with src/main/assets) that Robolectric loads
# usage, from ${basedir}: sh src/build/aar.sh ${project.build.directory} ${java.home}
set -eu
T=$(cd "$1" && pwd)
JAR=$2/bin/jar
PKGS=""
set --                                    # "$@" collects the -S options of the AARs
for scope in compile test; do
  if [ $scope = compile ]; then out=$T/classes; else out=$T/test-classes; fi
  mkdir -p "$out"
  for aar in "$T/aar/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    d=${aar%.aar}
    rm -rf "$d" && mkdir -p "$d" && (cd "$d" && "$JAR" xf "$aar")
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then (cd "$out" && "$JAR" xf "$j"); fi
    done
    if [ $scope = compile ]; then
      if [ -d "$d/res" ]; then set -- "$@" -S "$d/res"; fi
      PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
    fi
  done
done
mkdir -p "$T/generated-sources/r"
if [ -d src/main/assets ]; then set -- "$@" -A src/main/assets; fi
exec aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "$@" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "${PKGS#:}" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
