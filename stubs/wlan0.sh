#!/bin/sh
# Stand-in for the Wi-Fi device: adds a veth pair whose end wlan0 gives the device id, when missing.
ip link show wlan0 >/dev/null 2>&1 || { ip link add wlan0 type veth peer name wlan0p && ip link set wlan0p up && ip link set wlan0 up && sleep 2; }
