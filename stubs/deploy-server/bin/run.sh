#!/bin/bash
# Deploy server stand-in: starts com.torrotro.stubs.DeployServer for this distribution (see there for the options).
home="$(cd "$(dirname "$0")/.." && pwd)"
exec java -cp "$home/lib/*" com.torrotro.stubs.DeployServer "$home" "$@"
