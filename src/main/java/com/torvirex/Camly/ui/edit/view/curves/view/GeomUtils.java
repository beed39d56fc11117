/*
 * Declares an empty class with no members.
 */
package com.torvirex.Camly.ui.edit.view.curves.view;

public class GeomUtils {
}
