#!/usr/bin/env bash
# Runs Maven 3.9.9 (Tycho 4 needs Maven 3.9), unpacked from Maven Central by the system mvn on first use.
set -e
home="$HOME/.m2/tycho-maven/apache-maven-3.9.9"
if [ ! -x "$home/bin/mvn" ]; then
	(cd "$(mktemp -d)" && mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.6.1:unpack \
		-Dartifact=org.apache.maven:apache-maven:3.9.9:tar.gz:bin -DoutputDirectory="$HOME/.m2/tycho-maven")
fi
cd "$(dirname "$0")"
exec "$home/bin/mvn" "$@"
