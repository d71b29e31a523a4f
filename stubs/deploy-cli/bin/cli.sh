#!/bin/bash
# Deploy CLI stand-in: starts com.torrotro.stubs.DeployCli (see there for the options).
home="$(cd "$(dirname "$0")/.." && pwd)"
exec java -cp "$home/lib/*" com.torrotro.stubs.DeployCli "$@"
