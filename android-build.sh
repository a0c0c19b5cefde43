#!/usr/bin/env bash
# Maven's generate-sources step (pom.xml): unpacks the AARs that Maven copied to target/aar, puts
# their classes on the class paths, and has Debian's aapt build src/main/res with their res into
# target/resources.ap_, which Robolectric loads, with R classes for the libraries' packages.
set -euo pipefail
aar=target/aar
res=() pkgs=()
for file in $aar/main/*.aar $aar/test/*.aar; do
  name=$(basename "$file" .aar) classes=target/classes
  if [[ $file == $aar/test/* ]]; then
    [[ -e $aar/main/$name.aar ]] && continue
    classes=target/test-classes
  fi
  dir=$aar/unpacked/$name
  rm -rf "$dir" && mkdir -p "$dir" "$classes" && unzip -qo "$file" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [[ -e $jar ]] && unzip -qo "$jar" -d "$classes"
  done
  # aapt 1 and the framework-res of API 29 refuse a few newer forms
  [[ -d $dir/res ]] && find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
    -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
    -e '/<attr name="android:lStar"\/>/d' {} + && res+=(-S "$dir/res")
  [[ -s $dir/R.txt ]] && pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done

gen=target/generated-sources/r
rm -rf $gen && mkdir -p $gen
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -J $gen \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F target/resources.ap_ --output-text-symbols target
# The app's R is the given R.java
rm $gen/com/braritor/bicyclegame/R.java

# Every id in R.java keeps its value
drift=$(awk '/ class [a-z]+ /{type=$5} / int /{printf "int %s %s 0x%x\n", type, $5, $7}' \
  src/main/java/com/braritor/bicyclegame/R.java | grep -vxFf target/R.txt || true)
[[ -z $drift ]] || { echo "ids drifted from R.java:"; echo "$drift"; exit 1; }

config=target/test-classes/com/android/tools
mkdir -p $config
cat > $config/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.braritor.bicyclegame
EOF
