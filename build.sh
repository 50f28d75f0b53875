#!/bin/sh
# Maven puts no AAR on a class path and resolves dependencies before any plugin runs, so the gms Tasks
# AARs' classes.jar is unzipped into lib/ first, and Debian's aapt packs the app's manifest into lib/app.ap_,
# which Robolectric reads; then mvn runs with the given arguments.
set -e
cd "$(dirname "$0")"
repo=${M2_REPO:-$HOME/.m2/repository}
mkdir -p lib
for a in play-services-tasks:18.2.0 play-services-basement:18.4.0; do
  n=${a%%:*}; v=${a#*:}
  if [ ! -s lib/$n.jar ]; then
    mvn -q dependency:get -Dartifact=com.google.android.gms:$n:$v:aar -Dtransitive=false
    unzip -p "$repo/com/google/android/gms/$n/$v/$n-$v.aar" classes.jar > lib/$n.jar
  fi
done
aapt package -f -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk -F lib/app.ap_
exec mvn "$@"
