/*
 * Selects top pull-to-reload, bottom load-more, or both.
 */
package org.galdarix.view.pullToAutoLoad;

public enum LoadType {
    BOTH, TOP, BOTTOM;
}
