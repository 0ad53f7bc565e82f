#!/bin/sh
# Compiles and links src/main/res with Debian's aapt2 against Debian's framework-res.apk, keeping
# every id that the given R.java names (--stable-ids made from R.java), and fails when a name of
# R.java is missing from res/ or gets another id. The linked apk is what Robolectric reads; aapt2's
# own R is thrown away. The stand-ins' assets (stubs/build.sh, run first) and src/main/assets go
# into the apk from $1/assets. Run by the Maven build; $1 is the build directory.
set -e
out=$1/res
src=src/main
rm -rf "$out" && mkdir -p "$out/gen" "$1/assets"
# R.java's ids as aapt2 stable ids: dev.daltavik.android:type/name = 0x7fTTEEEE
awk '/static final class [a-z]+ *\{/ { type = $5 }
     /public static int / { name = $4; id = $6; sub(/;/, "", id)
         if (type == "style") gsub(/_/, ".", name)
         printf "dev.daltavik.android:%s/%s = 0x%08x\n", type, name, id }' \
    "$src/java/dev/daltavik/android/R.java" > "$out/ids.txt"
[ ! -d "$src/assets" ] || cp -r "$src/assets/." "$1/assets/"
aapt2 compile --dir "$src/res" -o "$out/compiled.zip"
# framework-res.apk is API 29: it has no android:localeConfig, so the linked copy leaves it out.
sed 's/ *android:localeConfig="[^"]*"//' "$src/AndroidManifest.xml" > "$out/AndroidManifest.xml"
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest "$out/AndroidManifest.xml" \
    -A "$1/assets" --stable-ids "$out/ids.txt" --java "$out/gen" -o "$out/resources.apk" "$out/compiled.zip"
# Every name of R.java must come out of the link with the same id.
awk '/static final class [a-z]+ *\{/ { type = $5 } /static final int / { split($5, kv, "[=;]")
         printf "%s/%s = %s\n", type, kv[1], kv[2] }' \
    "$out/gen/dev/daltavik/android/R.java" | sort > "$out/linked.txt"
sed "s/^dev.daltavik.android://" "$out/ids.txt" | awk '{ n = $1; if (n ~ /^style\//) gsub(/\./, "_", n); print n " = " $3 }' | sort > "$out/wanted.txt"
missing=$(comm -23 "$out/wanted.txt" "$out/linked.txt")
if [ -n "$missing" ]; then echo "Resources missing or with another id than R.java gives:"; echo "$missing" | head -50; exit 1; fi
