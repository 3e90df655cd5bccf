/*
 * Declares an empty class with no fields or methods, so it carries no behavior.
 */
package com.zaldavan.plugins.tree;

public class TreeMenuTag {
}
