#!/usr/bin/env bash
# Android build steps that Maven lacks. "res": unpacks the AARs (classes into target/classes),
# links the app's resources with theirs by aapt into the R classes and target/app.apk, the
# resource APK that Robolectric loads. "dex": puts the app's classes into app.apk as classes.dex.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
case "$1" in
res)
    rm -rf $T/aar-x
    mkdir -p $T/aar-x $T/classes $T/generated-sources/r
    res=()
    pkgs=melvato.app
    for a in $T/aar/*.aar; do
        d=$T/aar-x/$(basename "$a" .aar)
        unzip -qo "$a" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x 'META-INF/*'
        done
        # androidx res clashes with the support library's attrs; their classes stay
        case "$a" in */androidx.*) continue ;; esac
        if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
            res+=(-S "$d/res")
            pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
        fi
    done
    aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
        -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" \
        -J $T/generated-sources/r -F $T/app.apk
    ;;
dex)
    rm -rf $T/dex
    mkdir -p $T/dex/in
    (cd $T/classes && cp -r --parents com/melvato melvato com/billing ../dex/in)
    java -cp $T/tools/dalvik-dx.jar com.android.dx.command.Main --dex --output=$T/dex/classes.dex $T/dex/in
    (cd $T/dex && jar uf ../app.apk classes.dex)
    ;;
esac
