#!/bin/sh
# After mvn -B package: builds target/lib/D100Pdf.jar from example/d100 and runs
# Example TYPE PDF XML with DecPdf.jar and iText alone on the class path.
set -e
root=$(cd "$(dirname "$0")/.." && pwd)
t="$root/target"
cp="$t/DecPdf.jar:$(ls "$t"/lib/itextpdf-*.jar)"
rm -rf "$t/example-gen" "$t/example-run"
mkdir -p "$t/example-gen/d100" "$t/example-run"
javac -cp "$cp" -d "$t/example-gen" "$root/example/d100/D100Pdf.java"
cp -r "$root/example/d100/images" "$t/example-gen/d100/"
jar cf "$t/lib/D100Pdf.jar" -C "$t/example-gen" d100
javac -cp "$cp" -d "$t/example-run" "$root/example/Example.java"
exec java -cp "$cp:$t/example-run" Example "$@"
