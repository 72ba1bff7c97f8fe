#!/bin/sh
# Fetches the web interface's third-party files from the npm registry (they are not kept in git)
# and copies them where the pages link them. Usage: web-libs.sh WORK_DIR WEB_DIR
set -e
work=$1; web=$2
mkdir -p "$work" "$web/ckeditor"
cd "$work"
if [ ! -f done ]; then
    npm pack --silent jquery@3.7.1 jquery-ui@1.13.3 @toast-ui/calendar@2.1.3 requirejs@2.3.7 ckeditor4@4.22.1 >/dev/null
    for t in *.tgz; do mkdir -p "${t%.tgz}"; tar -xzf "$t" -C "${t%.tgz}"; done
    touch done
fi
cp jquery-3.7.1/package/dist/jquery.js "$web/jquery.js"
cp jquery-ui-1.13.3/package/dist/jquery-ui.js "$web/jquery-ui.js"
cp toast-ui-calendar-2.1.3/package/dist/toastui-calendar.min.css "$web/toastui-calendar.min.css"
cp requirejs-2.3.7/package/require.js "$web/require.min.js"
c=ckeditor4-4.22.1/package
cp -r $c/ckeditor.js $c/config.js $c/contents.css $c/styles.js $c/lang $c/plugins $c/skins $c/vendor "$web/ckeditor/"
