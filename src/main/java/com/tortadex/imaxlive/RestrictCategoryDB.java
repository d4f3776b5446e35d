package com.tortadex.imaxlive;

/**
 * Store of restricted categories; Launcher keeps a reference of this type and calls nothing on it.
 */
public class RestrictCategoryDB {
}
