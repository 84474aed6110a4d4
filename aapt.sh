# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar/{main,test}, puts their classes beside the main or test classes, and has aapt make
# R for the app and every AAR package, and the resource apk that Robolectric loads.
set -e
cd target
rm -rf aar/x generated-sources/r
mkdir -p aar/x classes test-classes generated-sources/r
res=() packages=""
for scope in main test; do
    [ "$scope" = main ] && classes=classes || classes=test-classes
    for aar in aar/$scope/*.aar; do
        dir=aar/x/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $classes
        if [ -d "$dir/res" ]; then
            # aapt v1 knows no <id> tag: write it as an <item type="id">
            find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
            res+=(-S "$dir/res")
            packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
        fi
    done
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
    --extra-packages "${packages#:}" -F mysrv.ap_
