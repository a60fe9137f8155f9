#!/bin/sh
# Stand-in build for the app's hidden native libraries in this project: compiles libsignature.so and
# libweibosdkcore.so (JNI, plain MD5 digests) into <outdir>. Usage: build.sh <outdir>
set -e
out=${1:?usage: build.sh <outdir>}
src=$(cd "$(dirname "$0")" && pwd)
if [ -z "$JAVA_HOME" ]; then
    JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
mkdir -p "$out"
for lib in signature weibosdkcore; do
    gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
        -o "$out/lib$lib.so" "$src/$lib.c"
done
