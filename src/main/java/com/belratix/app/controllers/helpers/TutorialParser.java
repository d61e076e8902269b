/*
 * Farm tutorial parser that inherits all of its behavior from TutorialParserBase unchanged.
 */
package com.belratix.app.controllers.helpers;

import com.belratix.dolphin.controllers.helpers.TutorialParserBase;

public class TutorialParser extends TutorialParserBase {
}
