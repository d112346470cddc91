#!/bin/sh
# Starts a launcher screen under Robolectric and prints what it shows: ./run.sh Audio557078 | Facebook69040
exec mvn -q test -Dtest=StartScreen -Dscreen="${1:-Audio557078}" -Dsurefire.failIfNoSpecifiedTests=false
