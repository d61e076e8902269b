/*
 * Adds nothing to AppGameConstants; it only names the app's constants type.
 */
package com.belratix.app.model;

import com.belratix.dolphin.model.AppGameConstants;

public class AppConstants extends AppGameConstants {

}
