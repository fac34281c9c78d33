#!/bin/sh
# Stand-in for the native core library "qchat": builds target/standin/libqchat.so from the bindings'
# own declarations (GenShim.java) and the C layer in native/. Usage: build.sh <project-dir> <out-dir> [java-home]
set -eu
root=$1; out=$2; jh=${3:-${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}}
here=$root/stubs/core/native
mkdir -p "$out"
"$jh/bin/java" "$here/GenShim.java" "$root/src/main/java/im/qchat/core" "$out/qchat_gen.c"
gcc -O2 -fPIC -shared -fvisibility=hidden -Wall -I"$here" -I"$jh/include" -I"$jh/include/linux" \
    -o "$out/libqchat.so" "$here/qchat_shim.c" "$out/qchat_gen.c" -ldl
