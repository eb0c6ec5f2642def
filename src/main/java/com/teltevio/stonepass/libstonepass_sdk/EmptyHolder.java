/*
 * Declares a public final class with no fields or methods.
 */
package com.teltevio.stonepass.libstonepass_sdk;

public final class EmptyHolder {
}
