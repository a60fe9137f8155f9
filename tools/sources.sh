#!/usr/bin/env bash
# Copies the app's sources (src/main/java) to the folder the app module compiles, less the first-commit
# files that the lists name (one path a line, relative to src/main/java; # starts a comment).
# usage: sources.sh <src/main/java> <out dir> <list>...
set -euo pipefail
src=$1 out=$2
shift 2
rm -rf "$out"
mkdir -p "$out"
cp -r "$src"/. "$out"/
sed -e 's/#.*//' -e 's/[[:space:]]*$//' "$@" | while read -r f; do
  if [ -n "$f" ]; then rm -f "$out/$f"; fi
done
