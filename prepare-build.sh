#!/usr/bin/env bash
# Run by Maven before compiling (pom.xml): bash prepare-build.sh FRAMEWORK_RES_APK STORE_PASSWORD
# 1. Unpacks each AAR that Maven copied to target/aar and puts its classes.jar into target/classes.
# 2. Links the app's res and assets with every library's res in one aapt call, so that the app's R
#    and each library's R share ids (target/generated-sources/r, target/resources.ap_).
# 3. Makes the key pair of the stand-in data server (stubs/dataserver) and a trust store for it.
set -e
cd target
libraryRes=()
libraryPackages=()
for aar in aar/*.aar; do
    dir=${aar%.aar}
    mkdir -p "$dir" classes
    (cd "$dir" && jar xf "../$(basename "$aar")")
    [ -f "$dir/classes.jar" ] && (cd classes && jar xf "../$dir/classes.jar")
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        libraryRes+=(-S "$dir/res")
        libraryPackages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I "$1" \
    -S ../src/main/res "${libraryRes[@]}" -A ../src/main/assets \
    -J generated-sources/r -F resources.ap_ \
    --extra-packages "$(IFS=:; echo "${libraryPackages[*]}")"

if [ ! -f data-server.p12 ]; then
    keytool -genkeypair -keystore data-server.p12 -storepass "$2" -alias dataserver -keyalg RSA \
        -dname CN=data.example -ext SAN=dns:data.example -validity 3650
    keytool -exportcert -keystore data-server.p12 -storepass "$2" -alias dataserver -file data-server.cer
    keytool -importcert -noprompt -keystore data-server-trust.p12 -storepass "$2" -alias dataserver -file data-server.cer
fi
