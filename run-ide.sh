#!/usr/bin/env bash
# Builds both bundles, assembles the Eclipse 4.30 IDE from Maven Central under target/ide and
# opens it with the plug-in started. Settings: see README. Extra arguments go to the JVM
# (e.g. -Dmsp430.device=stubs/devices/fr5969/device.properties -Ddvt.MSP430.Engineering=2).
set -euo pipefail
cd "$(dirname "$0")"
top=$PWD
ide=$top/target/ide
mvn -q -B install -DskipTests
rm -rf "$ide/plugins" && mkdir -p "$ide/plugins" "$ide/wrap" "$ide/configuration"
mvn -q -B -f ide/pom.xml dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory="$ide/plugins"
mvn -q -B -f ide/pom.xml dependency:copy -Dartifact=biz.aQute.bnd:biz.aQute.bnd:6.4.1 -DoutputDirectory="$ide/tools"

# Jars that are not usable as bundles as served get OSGi headers from bnd.
wrap() { # jar bsn version exports
	printf 'Export-Package: %s\nImport-Package: *;resolution:=optional\n' "$4" > "$ide/wrap/$2.bnd"
	java -jar "$ide/tools/biz.aQute.bnd-6.4.1.jar" wrap -f -b "$2" -v "$3" -p "$ide/wrap/$2.bnd" \
		-o "$ide/plugins/$2_$3.jar" "$ide/plugins/$1"
	rm "$ide/plugins/$1"
}
for n in css util constants i18n; do wrap batik-$n-1.17.jar org.apache.batik.$n 1.17.0 '*;version=1.17.0'; done
wrap xmlgraphics-commons-2.9.jar org.apache.xmlgraphics 2.9.0 '*;version=2.9.0'
wrap xml-apis-ext-1.3.04.jar org.w3c.css.sac 1.3.0 'org.w3c.css.sac*;version=1.3.0,org.w3c.dom.svg*;version=1.1.0,org.w3c.dom.smil*;version=1.0.0'
wrap commons-jxpath-1.3.jar org.apache.commons.jxpath 1.3.0 '*;version=1.3.0'

# The launcher finds the framework by its bundle file name.
mv "$ide/plugins/org.eclipse.osgi-3.18.600.jar" "$ide/plugins/org.eclipse.osgi_3.18.600.jar"
cp stubs/target/com.ti.host.stubs-1.0.0.jar plugin/target/com.ti.dvt.msp430.power-1.0.0.jar "$ide/plugins/"

bundles=""
for jar in "$ide"/plugins/*.jar; do
	name=$(basename "$jar")
	case "$name" in
		org.eclipse.osgi_*|org.eclipse.equinox.launcher-*) continue ;;
		org.eclipse.equinox.common-*|org.apache.felix.scr-*|org.eclipse.equinox.event-*) flag="@2:start" ;;
		org.eclipse.core.runtime-*|com.ti.dvt.msp430.power-*) flag="@start" ;;
		*) flag="" ;;
	esac
	bundles="$bundles,reference:file:$jar$flag"
done
cat > "$ide/configuration/config.ini" <<INI
osgi.bundles=${bundles#,}
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
osgi.instance.area.default=file:$ide/workspace/
INI

# The equinox launcher shuts the framework down (stopping the bundles) when the IDE exits.
exec java -Ddvt.directory="$top/dvt/" "$@" -jar "$ide/plugins/org.eclipse.equinox.launcher-1.6.600.jar" \
	-install "file:$ide/" \
	-configuration "file:$ide/configuration/" -data "$ide/workspace" -consoleLog
