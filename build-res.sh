#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the AARs that maven-dependency-plugin copied to target/aars,
# puts their classes on the classpath (target/classes), compiles the app's and the AARs' resources
# with Debian's aapt into target/resources.ap_ and R, tells Robolectric where they are, and makes
# the stand-in server's certificate (stubs/) with its trust store.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools" "$T/stub"

res_dirs=()
for aar in "$T"/aars/*.aar; do
    dir="$T/aar/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
        if [ -d "$dir/res" ]; then
            # aapt v1 does not read these forms of newer AAPT2 resources
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
            find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
        fi
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && (cd "$T/classes" && jar xf "$jar")
        done
    fi
    [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
done

extra=androidx.appcompat:androidx.appcompat.resources:androidx.cardview:androidx.constraintlayout.widget
extra+=:androidx.coordinatorlayout:androidx.core:androidx.drawerlayout:com.google.firebase.messaging
extra+=:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:com.google.android.material
extra+=:androidx.multidex:com.google.android.gms.common:androidx.recyclerview:androidx.savedstate
extra+=:androidx.transition:androidx.viewpager2:com.google.zxing.client.android

aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" --extra-packages "$extra" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.dallefen.vaillant
EOF

if [ ! -f "$T/stub/truststore.p12" ]; then
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub \
        -ext SAN=dns:backend-service.example,dns:premium.brand-a.example,dns:updates.example,dns:localhost \
        -keystore "$T/stub/keystore.p12" -storetype PKCS12 -storepass changeit
    keytool -exportcert -alias stub -keystore "$T/stub/keystore.p12" -storepass changeit -file "$T/stub/stub.cer"
    keytool -importcert -noprompt -alias stub -file "$T/stub/stub.cer" \
        -keystore "$T/stub/truststore.p12" -storetype PKCS12 -storepass changeit
fi
