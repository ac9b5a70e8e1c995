#!/bin/bash
# Installs what the program and its tests need on this machine (Debian): Maven and a JDK come with
# the machine. Nothing else yet.
set -e
