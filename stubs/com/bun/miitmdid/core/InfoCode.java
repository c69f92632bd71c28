package com.bun.miitmdid.core;

/**
 * Stand-in for the MSA OAID SDK, which no package registry serves: its presence tells OaidHelper
 * that the SDK is on the class path.
 */
public class InfoCode {
}
