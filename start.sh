#!/usr/bin/env bash
# Builds the plug-in and starts the Eclipse IDE workbench with it installed.
# Usage: ./start.sh [workspace folder]    (needs an X display in DISPLAY)
set -eu
workspace=$(realpath -m "${1:-$(dirname "$0")/target/workspace}")
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
# The Eclipse bundles, in one folder
rm -rf target/eclipse target/configuration
mvn -B -q dependency:copy-dependencies -DincludeScope=provided -DoutputDirectory=target/eclipse
cd target/eclipse
# Jars without an OSGi manifest get one that exports their packages
for jar in *.jar; do
	unzip -p "$jar" META-INF/MANIFEST.MF | grep -q '^Bundle-SymbolicName' && continue
	name=${jar%-*}
	version=${jar##*-}
	version=${version%.jar}
	name=$(echo "$name" | sed 's/^batik-/org.apache.batik./; s/^xml-apis-ext$/org.w3c.css.sac/')
	packages=$(unzip -Z1 "$jar" | grep '\.class$' | sed 's|/[^/]*$||' | sort -u | tr / . | sed "s/\$/;version=$version/" | paste -sd,)
	{
		echo "Bundle-ManifestVersion: 2"
		echo "Bundle-SymbolicName: $name"
		echo "Bundle-Version: $version"
		[ -n "$packages" ] && echo "Export-Package: $packages" | fold -w 70 | sed '1!s/^/ /'
		echo "DynamicImport-Package: *"
	} >manifest.txt
	jar ufm "$jar" manifest.txt
	rm manifest.txt
done
bundles=
for jar in *.jar ../com.rallemex.yuic-*.jar; do
	case $jar in
	org.eclipse.osgi-*) continue ;;
	org.apache.felix.scr-* | org.eclipse.equinox.common-* | org.eclipse.equinox.event-*) start=@2:start ;;
	org.eclipse.core.runtime-*) start=@start ;;
	*) start= ;;
	esac
	bundles=$bundles${bundles:+,}reference:file:$(realpath "$jar")$start
done
mkdir ../configuration
cat >../configuration/config.ini <<INI
osgi.bundles=$bundles
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
INI
exec java -jar org.eclipse.osgi-*.jar -configuration ../configuration -data "$workspace" -clean -consoleLog
