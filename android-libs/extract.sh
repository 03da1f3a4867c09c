#!/usr/bin/env bash
# Unpacks each AAR's classes.jar and libs/*.jar (from folder $1) into the class folder $2.
set -euo pipefail
aars=$1 out=$2
mkdir -p "$out"
# Done already, unless an AAR changed since.
if [ -f "$out/.extracted" ] && [ -z "$(find "$aars" -name '*.aar' -newer "$out/.extracted")" ]; then exit 0; fi
for aar in "$aars"/*.aar; do
  work="$aars/$(basename "$aar" .aar)"
  rm -rf "$work" && mkdir -p "$work"
  (cd "$work" && jar xf "$aar" classes.jar libs 2>/dev/null || true)
  for lib in "$work"/classes.jar "$work"/libs/*.jar; do
    if [ -f "$lib" ]; then (cd "$out" && jar xf "$lib"); fi
  done
done
rm -rf "$out/META-INF/MANIFEST.MF"
touch "$out/.extracted"
