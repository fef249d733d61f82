/*
 * An empty holder class with no constants or methods.
 */
package com.talvenor.resources;

public final class AttrIds {
}
