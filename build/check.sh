#!/usr/bin/env bash
# Compiles every source file, excludes ignored, and prints javac's errors for the paths matching $2.
# $1 = a build directory of your own (target by default). For work in progress; the build itself is `mvn verify`.
set -uo pipefail
t=${1:-target}; f=${2:-.}
mvn -q -DbuildDir="$t" generate-sources dependency:build-classpath -Dmdep.outputFile="$t/cp.txt" >/dev/null || exit 1
rm -rf "$t/check"; mkdir -p "$t/check"
javac -d "$t/check" -nowarn -encoding UTF-8 -Xmaxerrs 100000 -XDshould-stop.ifError=FLOW -cp "$t/classes:$(cat "$t/cp.txt")" \
  $(find src/main/java stubs "$t/generated-sources/r" -name '*.java') 2>&1 | grep -E '^[^ ].*\.java:[0-9]+: error' | grep -E "$f"
