package com.belratix.app.controllers.helpers;

import com.belratix.dolphin.controllers.helpers.ActionTransitionsBase;

/**
 * Adds no members; all action rules come from ActionTransitionsBase.
 */
public class ActionTransitions extends ActionTransitionsBase {
}
