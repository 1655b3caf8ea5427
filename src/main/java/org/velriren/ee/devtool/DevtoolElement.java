/*
 * Names the two devtool views: the toolbar and the details.
 */
package org.velriren.ee.devtool;

public enum DevtoolElement {

	TOOLBAR,

	DETAILS,

}
