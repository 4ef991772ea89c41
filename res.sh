# Maven runs this: the AARs' classes go to target/classes; aapt makes R and target/res.apk.
set -e
cd target
mkdir -p aars gen
res=() pkgs=()
for aar in aar/*.aar; do
  d=aars/$(basename $aar .aar)
  unzip -qo $aar -d $d
  unzip -qo $d/classes.jar -d classes
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
  if [ -d $d/res ]; then
    # Debian's aapt reads neither <id name="x"/> nor android:lStar.
    find $d/res -path '*values*' -name '*.xml' -exec sed -i -e '/android:lStar/d' \
      -e 's/<id name="\([^"]*\)" *\/>/<item name="\1" type="id"\/>/g' {} +
    res+=(-S $d/res)
  fi
done
aapt package -f -m -J gen -F res.apk -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages $(IFS=:; echo "${pkgs[*]}")
javac -nowarn -d classes $(find gen -name R.java)
