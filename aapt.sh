#!/bin/sh
# Makes R.java and target/resources.ap_ from the app's resources and those of the unpacked AARs,
# with Debian's aapt (packages aapt and android-framework-res).
set -e
cd "$(dirname "$0")"
libs=""
packages=""
for aar in target/aar/*/; do
    [ -d "${aar}res" ] && libs="$libs -S ${aar}res"
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${aar}AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages="$packages:$package"
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $libs \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r --extra-packages "${packages#:}" -F target/resources.ap_
