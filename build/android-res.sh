#!/usr/bin/env bash
# Android resource step of the Maven build (generate-sources), run with Debian's aapt:
# puts the classes of every library AAR onto the class path, compiles src/main/res together
# with the AARs' res into target/resources.ap_ and generates R for the app and the libraries.
# androidx.cardview.R is the project's own file: its ids are pinned here through a public.xml.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t=$root/target
fw=/usr/share/android-framework-res/framework-res.apk
manifest=$root/src/main/AndroidManifest.xml
x=$t/aar/x
rm -rf "$x" "$t/generated-sources/r"
mkdir -p "$x/main" "$x/test" "$x/res" "$x/public/values" "$t/classes" "$t/test-classes" "$t/generated-sources/r"

unpack() { # $1: folder of AARs, $2: where they go, $3: classes folder
    for aar in "$1"/*.aar; do
        [ -f "$aar" ] || continue
        d=$2/$(basename "$aar" .aar)
        unzip -q -o "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$3"
        done
    done
    return 0
}
unpack "$t/aar/main" "$x/main" "$t/classes"
unpack "$t/aar/test" "$x/test" "$t/test-classes"

# aapt v1 rejects some resources as the AARs ship them: rewrite copies of them.
res_args=()
extra=()
for d in "$x"/main/material-* "$x"/main/appcompat-* "$x"/main/*; do
    [ -d "$d/res" ] || continue
    name=$(basename "$d")
    [ -d "$x/res/$name" ] && continue
    cp -r "$d/res" "$x/res/$name"
    find "$x/res/$name" -maxdepth 1 -type d -regextype egrep -regex '.*-v([3-9][0-9]|[1-9][0-9]{2})(-.*)?$' -exec rm -rf {} +
    find "$x/res/$name" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
        -e 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
    find "$x/res/$name" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$x/res/$name")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    if [ -s "$d/R.txt" ] && [ "$pkg" != androidx.cardview ]; then
        extra+=("$pkg")
    fi
done

aapt_package() {
    aapt package -f --auto-add-overlay --no-version-vectors -M "$manifest" -I "$fw" "$@" \
        -S "$root/src/main/res" "${res_args[@]}"
}

# First pass: list every resource type, so that each can be given a type id of its own.
mkdir -p "$x/pass1"
aapt_package -m -J "$x/pass1" --output-text-symbols "$x/pass1"

# The ids that src/main/java/androidx/cardview/R.java holds.
awk '/class (attr|color|dimen|style)$/ { type = $NF }
     /^ *(public static final int )?[A-Za-z_]+ = 21[0-9]+;/ {
         gsub(/public static final int |;/, ""); printf "%s %s %s\n", type, $1, $3 }' \
    "$root/src/main/java/androidx/cardview/R.java" > "$x/pins.txt"

{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    awk '{ name = $2; if ($1 == "style") gsub(/_/, ".", name); printf "    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", $1, name, $3 }' "$x/pins.txt"
    # Type slot 1 stays empty (aapt then accepts attr at 0x04); every other type takes the
    # next free slot through its first entry.
    awk 'BEGIN { used[4] = used[6] = used[7] = used[19] = 1; next_id = 2 }
         $2 == "attr" || $2 == "color" || $2 == "dimen" || $2 == "style" || $2 == "styleable" || seen[$2]++ { next }
         { while (used[next_id]) next_id++; used[next_id] = 1
           printf "    <public type=\"%s\" name=\"%s\" id=\"0x7f%02x0000\"/>\n", $2, $3, next_id }' "$x/pass1/R.txt"
    echo '</resources>'
} > "$x/public/values/public.xml"

IFS=: ; extra_packages="${extra[*]}" ; unset IFS
aapt_package -S "$x/public" -m -J "$t/generated-sources/r" -F "$t/resources.ap_" \
    --extra-packages "$extra_packages"
rm -rf "$t/generated-sources/r/androidx/cardview"
