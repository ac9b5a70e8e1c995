#!/bin/bash
# Installs what the program and its tests need on this machine (Debian; Maven and a JDK come with
# the machine): Prosody, the XMPP server.
set -e
if ! command -v prosody > /dev/null; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq prosody > /dev/null
	service prosody stop > /dev/null 2>&1 || true
fi
